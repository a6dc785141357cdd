/*
 * Receives calls from page script and routes each payload onward. Each data callback replaces the
 * shared handler field with a new handler of the matching kind. It then passes the payload, that
 * handler and the context to the activity's a method. evaluateIsConsentGiven only records a flag.
 * evaluateShowAlertNotice combines that flag with forceLoad and sends the result to the listener,
 * so the flag counts only if it is reported before the banner callback.
 */
package app.consent.bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.consent.handlers.ConsentLogHandler;
import app.consent.handlers.DomainDataHandler;
import app.consent.handlers.IabConsentHandler;
import app.consent.handlers.OptanonCookieHandler;
import app.consent.handlers.ScriptHandler;

import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;

/**
 * Bridging between JavaScript and Java.
 */
public class JsBridge {

    private static final String TAG = "EvaluateBelow19";

    public Context context;
    public final OTPublishersSDKActivity activity;
    public ScriptHandler handler;
    public ConsentCallback listener;
    public boolean forceLoad;
    /**
     * Starts false and is changed only by evaluateIsConsentGiven, so it stays false until the page
     * reports consent.
     */
    public boolean consentGiven;

    public JsBridge(Context context, ScriptHandler scriptHandler, ConsentCallback listener, boolean forceLoad) {
        this.context = context;
        this.handler = scriptHandler;
        activity = new OTPublishersSDKActivity();
        this.listener = listener;
        this.forceLoad = forceLoad;

    }

    @JavascriptInterface
    public void evaluateOptanonCookieData(final String cookieData) {
        // The handler field is overwritten on every data callback, so it always refers to the
        // handler created by the latest call.
        handler = new OptanonCookieHandler(context);
        activity.a(cookieData, (OptanonCookieHandler) handler, context);
    }

    @JavascriptInterface
    public void evaluateDomainData(final String data) {
        handler = new DomainDataHandler(context);
        activity.a(data, (DomainDataHandler) handler, context);
    }

    @JavascriptInterface
    public void evaluateVendorConsentRequest(final String data) {
        handler = new IabConsentHandler(context);
        activity.a(data, (IabConsentHandler) handler, context);
    }

    @JavascriptInterface
    public void evaluateShowAlertNotice(final String showAlertNotice) {
        Log.i(TAG, "Banner allowed on geo-location? = " + showAlertNotice + "forceLoad =" + forceLoad + "consentGiven = " + consentGiven);
        // Only the exact text "true" counts. A blank value (empty, "null" or "undefined") sends no
        // decision at all. With forceLoad false, "true" and consentGiven true, the listener gets
        // false. With forceLoad true, the same input gives true.
        boolean showBanner = "true".equals(showAlertNotice);
        if (listener != null && !StringUtils.isBlank(showAlertNotice))
            listener.onBannerDecision(forceLoad ? showBanner : showBanner && !consentGiven);
    }

    @JavascriptInterface
    public void evaluateConsentLoggingPayload(final String consentPayload) {
        Log.i("EvaluateBelow19", "Consent payload below 19? = " + consentPayload);
        handler = new ConsentLogHandler(context);
        activity.a(context, consentPayload);
    }

    @JavascriptInterface
    public void evaluateIsConsentGiven(final String isConsentGiven) {
        // A null value, or anything other than exactly "true", clears the flag.
        consentGiven = isConsentGiven != null && isConsentGiven.equals("true");
        Log.i(TAG, "Consent given flag? = " + isConsentGiven);
    }
}
