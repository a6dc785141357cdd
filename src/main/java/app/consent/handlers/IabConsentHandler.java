/*
 * Converts IAB vendor consent JSON into flat values stored under IABConsent_ keys in the default
 * preferences. gdprApplies becomes "1" or "0", and metadata is kept as the consent string. The
 * purpose and vendor maps become strings of '0' and '1', where position n-1 holds the entry for id
 * n. CMPPresent is always written as true, and any field that is absent or was not reached before
 * a parsing error is written as null.
 */
package app.consent.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.consent.bridge.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the IAB vendor consent request and stores the parsed values in the default preferences.
 */
public class IabConsentHandler implements ScriptHandler {

    public final SharedPreferences prefs;

    public IabConsentHandler(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void saveData(final String consentString) {
        if (StringUtils.isBlank(consentString))
            return;

        String gdprApplies = null;
        String metadata = null;
        String purposeConsents = null;
        String vendorConsents = null;

        try {
            JSONObject jsonObject = null;

            if (!StringUtils.isBlank(consentString)) {
                jsonObject = new JSONObject(consentString);

                if (jsonObject.has("gdprApplies")) {
                    gdprApplies = jsonObject.getBoolean("gdprApplies") ? "1" : "0";
                }

                if (jsonObject.has("metadata")) {
                    metadata = jsonObject.getString("metadata");
                }

                if (jsonObject.has("purposeConsents")) {

                    JSONObject purposesObj = jsonObject.getJSONObject("purposeConsents");
                    // There are at least 16 purposes, and a larger id extends the string. For
                    // example, {"1":true,"3":false,"20":true} gives a length of 20 with '1' at
                    // index 0, '0' at index 2, '1' at index 19, and '0' everywhere else.
                    int nPurposes = 16;
                    for (Iterator<String> ids = purposesObj.keys(); ids.hasNext(); )
                        nPurposes = Math.max(nPurposes, Integer.parseInt(ids.next()));

                    // A new char array holds only '\0', so replacing it yields n '0' characters.
                    char[] purposeBooleansChars = new String(new char[nPurposes]).replace("\0", "0").toCharArray();

                    Iterator<String> iterator = purposesObj.keys();

                    while (iterator.hasNext()) {
                        String purposeId = iterator.next();
                        boolean purposeValue = purposesObj.getBoolean(purposeId);
                        purposeBooleansChars[Integer.parseInt(purposeId) - 1] = purposeValue ? '1' : '0';
                    }


                    purposeConsents = new String(purposeBooleansChars);
                }

                if (jsonObject.has("vendorConsents")) {
                    JSONObject vendorsObj = jsonObject.getJSONObject("vendorConsents");

                    // The length comes from maxVendorId, which must be present. Each vendor key
                    // must be an integer from 1 to maxVendorId to index the array.
                    int nVendors = jsonObject.getInt("maxVendorId");

                    char[] vendorBooleansChars = new String(new char[nVendors]).replace("\0", "0").toCharArray();


                    Iterator<String> vendorsIterator = vendorsObj.keys();

                    while (vendorsIterator.hasNext()) {
                        String vendorId = vendorsIterator.next();
                        boolean vendorValue = vendorsObj.getBoolean(vendorId);
                        vendorBooleansChars[Integer.parseInt(vendorId) - 1] = vendorValue ? '1' : '0';
                    }

                    vendorConsents = new String(vendorBooleansChars);
                }
            }
        } catch (JSONException ex) {
            // A JSONException partway through keeps the fields already parsed, and the rest stay
            // null.
            Log.e("IABConsentParser", "consent string = " + consentString + " parsing error = " + ex.toString());
        }

        SharedPreferences.Editor editor = prefs.edit();
        // This is written as true even when parsing failed.
        editor.putBoolean("IABConsent_CMPPresent", true);
        editor.putString("IABConsent_SubjectToGDPR", gdprApplies);
        editor.putString("IABConsent_ConsentString", metadata);
        editor.putString("IABConsent_ParsedPurposeConsents", purposeConsents);
        editor.putString("IABConsent_ParsedVendorConsents", vendorConsents);

        editor.apply();
    }

    @Override
    public String getDataExpression() {
        return "javascript:Optanon.getVendorConsentsRequest(function(e) {return  e});";
    }

    @Override
    public String getTag() {
        return "IABSPV";
    }

    @Override
    public String getEvaluationScript() {
        return "javascript:evalObj.evaluateVendorConsentRequest(Optanon.getVendorConsentsRequest(function(e){return JSON.stringify(e)}));";
    }
}
