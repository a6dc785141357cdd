/*
 * Stores the Groups array from the domain data JSON in the default shared preferences under
 * domainGroupsArray. The evaluation script serializes OneTrust.GetDomainData() and passes it to
 * the bridge's evaluateDomainData.
 */
package app.consent.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.consent.bridge.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainDataHandler implements ScriptHandler {

    public final SharedPreferences prefs;

    public DomainDataHandler(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void saveData(String data) {
        if (StringUtils.isBlank(data))
            return;

        // If the JSON is malformed or has no Groups array, this value stays null. Putting null
        // removes any earlier stored value.
        String domainGroupsArray = null;
        try {
            JSONObject object = null;
            if (!StringUtils.isBlank(data)) {
                object = new JSONObject(data);
                domainGroupsArray = object.getJSONArray("Groups").toString();
            }

        } catch (JSONException ex) {
            Log.e("DomainDataParser", "domainData = " + data + " JSONException = " + ex.getMessage());
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("domainGroupsArray", domainGroupsArray);
        editor.apply();
    }

    @Override
    public String getDataExpression() {
        return "OneTrust.GetDomainData()";
    }

    @Override
    public String getTag() {
        return "DomainDataSPV";
    }

    @Override
    public String getEvaluationScript() {
        return "javascript:evalObj.evaluateDomainData(JSON.stringify(OneTrust.GetDomainData()));";
    }
}
