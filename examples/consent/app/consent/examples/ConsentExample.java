package app.consent.examples;

import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.consent.bridge.ConsentCallback;
import app.consent.bridge.JsBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

import stubs.consent.ConsentLogServer;

/**
 * Runs under Robolectric (through JUnitCore) and does what the OneTrust banner's JavaScript does in the WebView
 * where {@link JsBridge} is "evalObj": calls its @JavascriptInterface methods with the banner's data. Prints what
 * landed in SharedPreferences and what the consent log posted to the local consent API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConsentExample {

    public static final String DOMAIN_DATA = "{\"cctId\":\"0190a5c2-7d1e-7b5a-9f3e-3c1d2b4a5e6f\",\"Language\":{\"Culture\":\"en\"},"
            + "\"ShowAlertNotice\":true,\"Groups\":[{\"CustomGroupId\":\"C0001\",\"GroupName\":\"Strictly Necessary Cookies\",\"Status\":\"always active\"},"
            + "{\"CustomGroupId\":\"C0002\",\"GroupName\":\"Performance Cookies\",\"Status\":\"inactive\"},"
            + "{\"CustomGroupId\":\"C0004\",\"GroupName\":\"Targeting Cookies\",\"Status\":\"inactive\"}]}";
    /** JSON.stringify of the OptanonConsent cookie string. */
    public static final String COOKIE = "\"isIABGlobal=false&datestamp=Tue+Mar+04+2025+10%3A15%3A02+GMT%2B0100&version=202501.1.0"
            + "&consentId=8c4e7b1a-0d2f-4c55-9a61-2f7e3b9d1c08&interactionCount=1&landingPath=NotLandingPage"
            + "&groups=C0001%3A1%2CC0002%3A1%2CC0004%3A0&AwaitingReconsent=false\"";
    public static final String VENDOR_CONSENTS = "{\"metadata\":\"BOzq3AAOzq3AAAcABBENCU-AAAAsyAAA\",\"gdprApplies\":true,"
            + "\"hasGlobalScope\":false,\"purposeConsents\":{\"1\":true,\"2\":true,\"3\":false,\"4\":false,\"5\":true},"
            + "\"vendorConsents\":{\"1\":true,\"2\":false,\"6\":true,\"8\":true},\"maxVendorId\":8}";
    public static final String CONSENT_LOG = "{\"consentPayload\":{"
            + "\"requestInformation\":\"eyJhbGciOiJSUzUxMiJ9.eyJvdEp3dFZlcnNpb24iOjF9\",\"identifier\":\"8c4e7b1a-0d2f-4c55-9a61-2f7e3b9d1c08\","
            + "\"isAnonymous\":true,\"purposes\":[{\"Id\":\"2b5f0c1e-41a7-4d0b-8f43-5e1a7c9d3b20\",\"TransactionType\":\"CONFIRMED\"}%s]}}";
    public static final String SECOND_PURPOSE = ",{\"Id\":\"7d3a9e60-5c2b-4f18-b1d4-0a6e2c8f9b57\",\"TransactionType\":\"CONFIRMED\"}";

    public static ConsentLogServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ConsentLogServer();
        server.start();
        System.setProperty("consent.url", server.getUrl());
        System.out.println("consent API stand-in at " + server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        JsBridge evalObj = new JsBridge(context, null, new ConsentCallback() {
            public void onEvaluated(WebView webView, String result) { }
            public void onResult(String result) { }
            public void onBannerDecision(boolean show) { System.out.println("banner decision: show = " + show); }
        }, false);

        evalObj.evaluateIsConsentGiven("false");
        evalObj.evaluateShowAlertNotice("true");
        evalObj.evaluateDomainData(DOMAIN_DATA);
        System.out.println("user accepts: the banner's JavaScript reports the new consent");
        evalObj.evaluateOptanonCookieData(COOKIE);
        evalObj.evaluateVendorConsentRequest(VENDOR_CONSENTS);
        evalObj.evaluateConsentLoggingPayload(String.format(CONSENT_LOG, ""));
        System.out.println("posted: " + server.nextPost(10));
        evalObj.evaluateIsConsentGiven("true");
        evalObj.evaluateShowAlertNotice("true");

        System.out.println("same purposes again");
        evalObj.evaluateConsentLoggingPayload(String.format(CONSENT_LOG, ""));
        System.out.println("posted: " + server.nextPost(2));
        System.out.println("one more purpose");
        evalObj.evaluateConsentLoggingPayload(String.format(CONSENT_LOG, SECOND_PURPOSE));
        System.out.println("posted: " + server.nextPost(10));

        print("default preferences", PreferenceManager.getDefaultSharedPreferences(context).getAll());
        print("OneTrust internal preferences", context.getSharedPreferences(
                "com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).getAll());
    }

    public static void print(String title, Map<String, ?> values) {
        System.out.println(title + ":");
        for (Map.Entry<String, ?> e : new TreeMap<>(values).entrySet())
            System.out.println("  " + e.getKey() + " = " + e.getValue());
    }
}
