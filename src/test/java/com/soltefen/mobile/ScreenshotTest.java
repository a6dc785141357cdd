package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.masking.MaskingCanvasManager;
import com.soltefen.mobile.screen.EventCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** Screenshots of a monitored session, masked and encrypted as the configuration and the app say (real pixels: native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    public CollectorServer collector;

    public static class HomeActivity extends Activity {
    }

    /** The balance is marked sensitive by the app, the PIN encrypted by the app, the IBAN by the configuration's rule. */
    public static class AccountActivity extends Activity {
        public TextView name;
        public TextView balance;
        public TextView iban;
        public TextView pin;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            name = label(layout, "Jane Doe");
            balance = label(layout, "Balance 1,234.56");
            iban = label(layout, "DE89 3704 0044 0532 0130 00");
            iban.setContentDescription("iban");
            pin = label(layout, "PIN 4921");
            setContentView(layout);
            Glassbox.setViewAsSensitive(balance, VisibilityFlags.builder().build());
            Glassbox.setViewAsSensitive(pin, VisibilityFlags.builder().encrypt().build());
        }

        public TextView label(LinearLayout layout, String text) {
            TextView label = new TextView(this);
            label.setText(text);
            label.setTextColor(Color.BLACK);
            label.setTextSize(22);
            label.setPadding(16, 24, 16, 24);
            layout.addView(label);
            return label;
        }
    }

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer("app-1");
        collector.setQuiet(true);
        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100)));
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("reportEventIntervalSec", 1);
        collector.setConfigValue("sensitiveData", Map.of(
                "groups", List.of(Map.of("name", "default-enc", "key", "${publicKey}")),
                "android", Map.of("screens", List.of(Map.of("name", "AccountActivity",
                        "encrypt_views", List.of(Map.of("accLabel", "iban")))))));
        collector.start();
        CaptureChainTest.startRecording(collector, CaptureChainTest.settings(collector));
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    @Test
    public void viewMarkedSensitiveIsBlackOnTheScreenshotUntilItsSensitivityIsDisabled() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop(); // alive under the account screen
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Upload loaded = awaitUpload(e -> "View Loaded".equals(CaptureChainTest.action(e)) && e.toString().contains("AccountActivity"));
        assertNotNull(collector.getUploads().toString(), loaded);
        byte[] jpeg = screenshotOf(loaded).decrypted;
        assertEquals((byte) 0xd9, jpeg[jpeg.length - 1]); // the JPEG's end, no buffer padding
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertTrue(isBlack(image, activity.balance));
        assertFalse(isBlack(image, activity.name));

        Glassbox.disableViewSensitivity(activity.balance);
        CaptureChainTest.tap(activity.name);
        Upload tap = awaitUpload(e -> "Tap".equals(CaptureChainTest.action(e)));
        assertNotNull(collector.getUploads().toString(), tap);
        assertFalse(isBlack(ImageIO.read(new ByteArrayInputStream(screenshotOf(tap).decrypted)), activity.balance));
    }

    @Test
    public void canvasFollowsTheWindowsSizeAndMasksDrawnScaledCoverTheirViews() {
        MaskingCanvasManager canvases = new MaskingCanvasManager(new EventCollector());
        canvases.obtainCanvas(200, 400, Bitmap.Config.ARGB_8888, 2, false);
        MaskingCanvasManager.CanvasSession canvas = canvases.obtainCanvas(200, 300, Bitmap.Config.ARGB_8888, 2, false); // resized
        assertEquals(150, canvas.getHeight());
        canvas.drawMaskedRects(List.of(new Rect(100, 0, 200, 100)), true, 300, 200); // the masks of two windows
        canvas.drawMaskedRects(List.of(new Rect(0, 0, 100, 100)), true, 300, 200);
        assertEquals(Color.BLACK, canvases.canvasState.bitmap.getPixel(40, 40));
    }

    @Test
    public void encryptedTextsArriveEncryptedAndDecryptToTheOriginal() throws Exception {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        CaptureChainTest.pump(1000);
        CaptureChainTest.tap(activity.name);
        Upload tap = awaitUpload(e -> "Tap".equals(CaptureChainTest.action(e)));
        assertNotNull(collector.getUploads().toString(), tap);
        JSONObject event = new JSONObject(tap.text());
        JSONArray extras = event.getJSONArray("extras");
        Set<String> decrypted = new HashSet<>();
        for (int i = 0; i < extras.length(); i++) {
            JSONObject extra = extras.getJSONObject(i);
            decrypted.add(collector.decryptText(event.getString("comment"), extra.getString("transformation"), extra.getString("text")));
        }
        assertEquals(Set.of("DE89 3704 0044 0532 0130 00", "PIN 4921"), decrypted);
        assertFalse(tap.text(), tap.text().contains("Handler Error"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(screenshotOf(tap).decrypted));
        assertTrue(isBlack(image, activity.iban));
        assertTrue(isBlack(image, activity.pin));
        for (Upload upload : collector.getUploads()) {
            String text = String.valueOf(upload.text());
            assertFalse(text, text.contains("DE89 3704") || text.contains("4921"));
        }
    }

    public Upload awaitUpload(Predicate<JSONObject> test) throws Exception {
        return CaptureChainTest.awaitUpload(collector, test, 20_000);
    }

    /** The screenshot uploaded with the event (the hit before it). */
    public Upload screenshotOf(Upload event) {
        for (Upload upload : collector.getUploads()) {
            if ("screenshot".equals(upload.kind) && upload.hitId == event.hitId - 1) {
                return upload;
            }
        }
        throw new AssertionError("no screenshot for hit " + event.hitId + ": " + collector.getUploads());
    }

    /** Whether the view's area of the screenshot is (nearly) all black. */
    public static boolean isBlack(BufferedImage image, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        double scale = image.getWidth() / (double) view.getRootView().getWidth();
        long sum = 0;
        int count = 0;
        for (int y = (int) (at[1] * scale); y < (int) ((at[1] + view.getHeight()) * scale); y++) {
            for (int x = (int) (at[0] * scale); x < (int) ((at[0] + view.getWidth()) * scale); x++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
                count++;
            }
        }
        return count > 0 && sum / (3.0 * count) < 40;
    }
}
