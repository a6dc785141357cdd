package com.soltefen.examples;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.VisibilityFlags;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.collector.CollectorServer;
import stubs.collector.Json;
import stubs.collector.Upload;

/**
 * Runs {@link ExampleApplication} (through JUnitCore) against a collector that asks for screenshots and encrypts the
 * views of one rule: the app's account screen, with a view it marks sensitive, gets tapped; the collector's screenshot
 * uploads are saved as JPEG files with which of the screen's views are black on them, and the encrypted texts of the
 * events are decrypted with the key they carry. Native graphics: Robolectric draws real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotExample {

    public static CollectorServer collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new CollectorServer(ExampleApplication.APP_ID);
        collector.setQuiet(true);
        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100)));
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("takeSnapshotRatio", 100);
        collector.setConfigValue("snapshotMode", "All");
        collector.setConfigValue("sensitiveData", Map.of(
                "groups", List.of(Map.of("name", "default-enc", "key", "${publicKey}")),
                "android", Map.of("screens", List.of(Map.of("name", "AccountActivity",
                        "encrypt_views", List.of(Map.of("accLabel", "iban")))))));
        collector.start();
        System.setProperty("collector.url", collector.getReportUrl());
        System.out.println("collector at " + collector.getReportUrl()
                + ", asking for screenshots, encrypt rule on AccountActivity: accLabel \"iban\"");
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    /** The app's account screen: the owner's name, the balance (the app marks it sensitive) and the IBAN. */
    public static class AccountActivity extends Activity {
        public TextView name;
        public TextView balance;
        public TextView iban;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            name = label("Jane Doe");
            balance = label("Balance 1,234.56");
            iban = label("DE89 3704 0044 0532 0130 00");
            iban.setContentDescription("iban");
            layout.addView(name);
            layout.addView(balance);
            layout.addView(iban);
            setContentView(layout);
            Glassbox.setViewAsSensitive(balance, VisibilityFlags.builder().build());
        }

        public TextView label(String text) {
            TextView label = new TextView(this);
            label.setText(text);
            label.setTextColor(Color.BLACK);
            label.setTextSize(22);
            label.setPadding(16, 24, 16, 24);
            return label;
        }
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.answers.poll(20, TimeUnit.SECONDS);
        Thread.sleep(1000); // the recording parts start right after the callback
        System.out.println("the app shows its account screen; it marks the balance sensitive");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        GlassboxExample.pump(1500);
        System.out.println("the user taps the name, then the IBAN");
        GlassboxExample.tap(activity.name);
        GlassboxExample.pump(1200);
        GlassboxExample.tap(activity.iban);
        GlassboxExample.pump(1200);
        System.out.println("the app calls disableViewSensitivity(balance); the user taps the name");
        Glassbox.disableViewSensitivity(activity.balance);
        GlassboxExample.tap(activity.name);
        GlassboxExample.pump(3000);
        int uploads = -1;
        for (long end = System.currentTimeMillis() + 20_000; collector.getUploads().size() != uploads
                && System.currentTimeMillis() < end; GlassboxExample.pump(2500)) {
            uploads = collector.getUploads().size();
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        for (Upload upload : collector.getUploads()) {
            if ("screenshot".equals(upload.kind) && upload.decrypted != null) {
                File file = new File(dir, "hit-" + upload.hitId + ".jpg");
                Files.write(file.toPath(), upload.decrypted);
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.decrypted));
                System.out.printf("collector decrypted a screenshot: %s, %dx%d, %d bytes; black: name %s, balance %s, iban %s%n",
                        file, image.getWidth(), image.getHeight(), upload.decrypted.length,
                        black(image, root, activity.name), black(image, root, activity.balance), black(image, root, activity.iban));
            } else if ("event".equals(upload.kind) && upload.text() != null && upload.text().contains("\"extras\"")) {
                Map<?, ?> event = (Map<?, ?>) Json.parse(upload.text());
                System.out.println("collector decrypted: " + GlassboxExample.describe(upload.text()));
                for (Object extra : (List<?>) event.get("extras")) {
                    String text = String.valueOf(((Map<?, ?>) extra).get("text"));
                    System.out.printf("  encrypted extra %s, decrypted with the wrapped %s key: \"%s\"%n", text,
                            ((Map<?, ?>) extra).get("transformation"), collector.decryptText(String.valueOf(event.get("comment")),
                                    String.valueOf(((Map<?, ?>) extra).get("transformation")), text));
                }
            }
        }
        Glassbox.stop();
        app.answers.poll(5, TimeUnit.SECONDS);
    }

    /** "yes" when the view's area on the image is (nearly) all black. */
    public static String black(BufferedImage image, View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        double scale = image.getWidth() / (double) root.getWidth();
        long sum = 0;
        int count = 0;
        for (int y = (int) (at[1] * scale); y < (int) ((at[1] + view.getHeight()) * scale); y++) {
            for (int x = (int) (at[0] * scale); x < (int) ((at[0] + view.getWidth()) * scale); x++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
                count++;
            }
        }
        return count > 0 && sum / (3.0 * count) < 40 ? "yes" : "no";
    }
}
