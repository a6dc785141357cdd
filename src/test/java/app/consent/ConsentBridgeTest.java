package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.consent.bridge.ConsentCallback;
import app.consent.bridge.JsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.consent.ConsentLogServer;

/** What the banner's JavaScript hands JsBridge lands in SharedPreferences (and the consent log at the API). */
@RunWith(RobolectricTestRunner.class)
public class ConsentBridgeTest {

    public final Context context = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    public final List<Boolean> decisions = new ArrayList<>();
    public final JsBridge bridge = new JsBridge(context, null, new ConsentCallback() {
        public void onEvaluated(WebView webView, String result) { }
        public void onResult(String result) { }
        public void onBannerDecision(boolean show) { decisions.add(show); }
    }, false);

    @Test
    public void storesConsentGroupsAndIabKeys() {
        bridge.evaluateOptanonCookieData("isIABGlobal=false&consentId=4f2c&groups=C0001%3A1%2CC0002%3A0%2CSTACK42%3A1&AwaitingReconsent=false");
        bridge.evaluateVendorConsentRequest("{\"metadata\":\"BOzq3AAOzq3AAAcABBENCU-AAAAs\",\"gdprApplies\":true,"
                + "\"purposeConsents\":{\"1\":true,\"2\":false,\"3\":true},\"vendorConsents\":{\"1\":false,\"4\":true},\"maxVendorId\":5}");

        assertEquals("{\"C0001\":1,\"C0002\":0,\"STACK42\":1}", prefs.getString("optanonCookieConsentGroups", null));
        assertTrue(prefs.getBoolean("IABConsent_CMPPresent", false));
        assertEquals("1", prefs.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("BOzq3AAOzq3AAAcABBENCU-AAAAs", prefs.getString("IABConsent_ConsentString", null));
        assertEquals("1010000000000000", prefs.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("00010", prefs.getString("IABConsent_ParsedVendorConsents", null));
    }

    @Test
    public void logsConsentPayloadOnceUntilPurposesChange() throws Exception {
        ConsentLogServer server = new ConsentLogServer();
        server.start();
        System.setProperty("consent.url", server.getUrl());
        try {
            String payload = "{\"consentPayload\":{\"requestInformation\":\"eyJhbGciOi\",\"identifier\":\"user-1\","
                    + "\"purposes\":[{\"Id\":\"5f1c\",\"TransactionType\":\"CONFIRMED\"}]}}";
            bridge.evaluateConsentLoggingPayload(payload);
            assertEquals(new JSONObject(payload).toString(), server.nextPost(10));
            bridge.evaluateConsentLoggingPayload(payload);
            assertNull(server.nextPost(1));
            SharedPreferences internal = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
            assertEquals("eyJhbGciOi", internal.getString("REQUEST_INFO_TO_PUSH", null));
        } finally {
            System.clearProperty("consent.url");
            server.stop();
        }
    }

    /** Slip 10: a purpose id past 16 overran the array; a null banner flag threw before the blank check. */
    @Test
    public void purposeIdPastSixteenAndNullBannerFlag() {
        bridge.evaluateVendorConsentRequest("{\"gdprApplies\":false,\"purposeConsents\":{\"1\":true,\"20\":true}}");
        assertEquals("10000000000000000001", prefs.getString("IABConsent_ParsedPurposeConsents", null));

        bridge.evaluateShowAlertNotice(null);
        assertTrue(decisions.isEmpty());
        bridge.evaluateShowAlertNotice("true");
        assertEquals(1, decisions.size());
        assertTrue(decisions.get(0));
    }
}
