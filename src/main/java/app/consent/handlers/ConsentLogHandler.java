/*
 * Keeps consent-logging payloads in a private preferences file and decides when to send them to
 * the consent endpoint. sendConsent parses the incoming payload and the saved one. For action 4 it
 * only records a changed subject id and resends the saved payload. For any other action,
 * updateConsent compares the purposes, saves the new payload, and the payload is sent only when
 * the purposes changed or nothing was saved before. saveData also stores the payload's
 * requestInformation, which buildConsentPayload later merges with the stored consent profile and
 * the latest purposes.
 */
package app.consent.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.consent.bridge.StringUtils;
import app.consent.network.ConsentSender;
import com.soltefen.mobile.session.StringBuilders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentLogHandler implements ScriptHandler {

    public final SharedPreferences prefs;

    public ConsentLogHandler(Context context) {
        prefs = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }


    /**
     * Returns true when no payload was saved before. Otherwise it compares the two purposes arrays
     * by their JSON text, so reordered entries count as a change. Both payloads need
     * consentPayload.purposes, or a JSONException is thrown.
     */
    public final boolean updateConsent(JSONObject consentPayload, JSONObject latestSavedPayload) throws JSONException {
        boolean isChanged = true;

        if (latestSavedPayload.length() == 0) {
            isChanged = true;
        } else {
            String purposeList = consentPayload.getJSONObject("consentPayload").getJSONArray("purposes").toString();
            String oldPurposeList = latestSavedPayload.getJSONObject("consentPayload").getJSONArray("purposes").toString();
            isChanged = !purposeList.equals(oldPurposeList);

            // The latest purposes are recorded only when a consent profile has been stored;
            // buildConsentPayload reads this value.
            if (isChanged && (!StringUtils.isBlank(getConsentProfile()))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LATEST_CONSENT_GIVEN", purposeList);
                editor.apply();
            }
        }
        // An empty JSONObject serializes to "{}", which is not blank, so the new payload is saved
        // even when it is empty.
        if (!StringUtils.isBlank(consentPayload.toString())) {
            saveData(consentPayload.toString());
            Log.i("ConsentLog", "is changed " + isChanged);
        }
        return isChanged ;
    }

    /**
     * The stored consent profile and the saved payload must both be valid JSON text. An empty
     * string makes the JSONObject constructor throw.
     */
    public JSONObject buildConsentPayload() throws JSONException {
        JSONObject consentPayload  = new JSONObject(getConsentProfile());
        String requestInformation = prefs.getString("REQUEST_INFO_TO_PUSH", "");
        consentPayload.put("requestInformation", requestInformation);

        // When latest purposes are recorded, they replace the profile's own purposes in the
        // rebuilt payload.
        if (!StringUtils.isBlank(prefs.getString("LATEST_CONSENT_GIVEN", ""))) {
                consentPayload.remove("purposes");
                consentPayload.put("purposes", new JSONArray(prefs.getString("LATEST_CONSENT_GIVEN", "")));
        }
        JSONObject payload = new JSONObject(getSavedPayload());
        payload.put("consentPayload", consentPayload);
        return payload;
    }

    @Override
    public void saveData(String data) {
        if (StringUtils.isBlank(data))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("OTConsent_log_payload", data);
        String requestInformation = "";
        try {
            if (!StringUtils.isBlank(data)) {
                JSONObject jsonObject = new JSONObject(data);
                requestInformation = jsonObject.getJSONObject("consentPayload").getString("requestInformation");
            }
        } catch (JSONException e) {
            Log.e("ConsentLog", StringBuilders.create("error in setting request info").append(e.getMessage()).toString());
        }
        editor.putString("REQUEST_INFO_TO_PUSH", requestInformation);
        editor.apply();
    }

    public void sendConsent(Context context, String subjectId, String data, int action) throws JSONException {
        // The endpoint comes from the consent.url system property, with a built-in default.
        final String ConsentPreferencesUrl = System.getProperty("consent.url", "https://consent-dev.example/request/v1/");
        JSONObject newPayload = new JSONObject();
        JSONObject oldPayload = new JSONObject();

        if (!StringUtils.isBlank(data)) {
            newPayload = new JSONObject(data);
        }

        if (!StringUtils.isBlank(getSavedPayload())) {
            oldPayload = new JSONObject(getSavedPayload());
        }

        // Action 4 handles a subject change. The saved id starts as an empty string, so the first
        // non-empty id counts as a change. The saved payload is resent only if one exists.
        if (action == 4) {
            if (!getSubjectId().equals(subjectId)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DATA_SUBJECT_IDENTIFIER", subjectId);
                editor.apply();
                if (oldPayload.length() > 0) {
                    ConsentSender consentSender = new ConsentSender(context);
                    consentSender.send(oldPayload.toString(), ConsentPreferencesUrl);
                }
            }
            return;
        }
        boolean isChanged = updateConsent(newPayload, oldPayload);
        if (isChanged) {
            ConsentSender consentSender = new ConsentSender(context);
            consentSender.send(newPayload.toString(), ConsentPreferencesUrl);
        } else {
            Log.i("ConsentLog", "consent not changed");
        }
    }

    @Override
    public String getDataExpression() {
        return "OneTrust.GetDomainData().ConsentIntegrationData";
    }

    @Override
    public String getTag() {
        return "ConsentLog";
    }

    /**
     * Returns true when nothing is saved and also on any exception. It returns false only when the
     * counts differ, or when a saved purpose Id does not appear anywhere in the new purposes JSON
     * text.
     */
    public boolean purposesMatch(String consentData) {
        if (StringUtils.isBlank(getSavedPayload())) return true;
        try {
            JSONObject cData = new JSONObject(consentData);
            JSONObject savedCData = new JSONObject(getSavedPayload().toString());
            if (cData.has("purposes") && savedCData.getJSONObject("consentPayload").has("purposes")) {
                if (cData.getJSONArray("purposes").length() != savedCData.getJSONObject("consentPayload").getJSONArray("purposes").length())
                    return false;
                for (int i = 0; i < cData.getJSONArray("purposes").length(); i++) {
                    if (!cData.getJSONArray("purposes").toString().contains(savedCData.getJSONObject("consentPayload").getJSONArray("purposes").getJSONObject(i).getString("Id")))
                        return false;
                }
            }
        } catch (Exception e) {
            Log.e("ConsentLog", StringBuilders.create("error while checking purposes ").append(e.getMessage()).toString());
        }
        return true;
    }

    @Override
    public String getEvaluationScript() {
        // The page script calls the bridge object through the name evalObj and passes it the
        // serialized ConsentIntegrationData.
        return "javascript:evalObj.evaluateConsentLoggingPayload(JSON.stringify(OneTrust.GetDomainData().ConsentIntegrationData));";
    }


    public void saveConsentProfile(String data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CONSENT_PROFILE_TO_PUSH", data);
        editor.apply();
    }


    public String getSavedPayload() {
        return prefs.getString("OTConsent_log_payload", "");
    }

    public String getConsentProfile() {
        return prefs.getString("CONSENT_PROFILE_TO_PUSH", "");
    }

    public String getSubjectId() {
        return prefs.getString("DATA_SUBJECT_IDENTIFIER", "");
    }
}
