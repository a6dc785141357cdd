package app.consent.network;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a consent-log payload (JSON) to the consent API, on a background thread.
 */
public class ConsentSender {

    private static final String TAG = "ConsentSender";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "consent-sender");
        thread.setDaemon(true);
        return thread;
    });

    /** The callers pass their context; posting needs nothing from it. */
    public ConsentSender(Context context) {
    }

    public void send(final String json, final String url) {
        EXECUTOR.execute(() -> post(json, url));
    }

    private void post(String json, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            Log.i(TAG, "consent log sent to " + url + ", response " + code);
        } catch (Exception e) {
            Log.e(TAG, "sending consent log to " + url + " failed: " + e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
