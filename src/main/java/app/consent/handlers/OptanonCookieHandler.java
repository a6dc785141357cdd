/*
 * Saves the raw Optanon cookie string and the groups JSON parsed from it into the default
 * preferences. Blank input leaves the preferences untouched. If parsing fails, the raw cookie is
 * still saved and the groups key is written as null.
 */
package app.consent.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.consent.bridge.CookieGroups;
import app.consent.bridge.OptanonCookieParser;
import app.consent.bridge.StringUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Stores the Optanon consent cookie string and the consent groups parsed from it.
 */
public class OptanonCookieHandler implements ScriptHandler {

    public final SharedPreferences prefs;

    public OptanonCookieHandler(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void saveData(final String mCookieVal) {
        if (StringUtils.isBlank(mCookieVal))
            return;

        // Stays null when parse throws.
        CookieGroups cG = null;

        try {
            OptanonCookieParser parser = new OptanonCookieParser(mCookieVal);
            cG = parser.parse();
        } catch (JSONException | UnsupportedEncodingException ex) {
            Log.e("OCSPValues", "Cookie string = " + mCookieVal + " parsing error = " + ex.toString());
        }
        SharedPreferences.Editor editor = prefs.edit();
        Log.i("OCSPValues", "optanon cookie data = " + mCookieVal);
        editor.putString("completeOptanonCookie", mCookieVal);
        // groupsJson is null when the cookie has no groups, and writing null removes any earlier
        // value.
        editor.putString("optanonCookieConsentGroups", cG == null ? null : cG.groupsJson);
        editor.apply();
    }

    @Override
    public String getDataExpression() {
        return "JSON.stringify(window.OneTrust.otCookieData)";
    }

    @Override
    public String getTag() {
        return "OCSPValues";
    }

    @Override
    public String getEvaluationScript() {
        // Serializes window.OneTrust.otCookieData and passes it to the bridge's
        // evaluateOptanonCookieData.
        return "javascript:evalObj.evaluateOptanonCookieData(JSON.stringify(window.OneTrust.otCookieData))";
    }
}
