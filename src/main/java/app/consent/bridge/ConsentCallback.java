package app.consent.bridge;

import android.webkit.WebView;

/**
 * Callbacks for JavaScript evaluation results and the banner decision.
 */
public interface ConsentCallback {

    void onEvaluated(WebView webView, String result);

    void onResult(String result);

    /**
     * Receives true when the banner should be shown, false otherwise.
     */
    void onBannerDecision(boolean showAlertNotice);
}
