/*
 * Turns an Optanon cookie string into a JSON object that maps group ids to integer statuses. The
 * string is split on '&' into key=value pairs, and the value of the groups key is URL-decoded.
 * That value is split on commas into id:status entries, and each entry becomes one JSON property.
 * The returned CookieGroups keeps groupsJson null when there are no usable groups.
 */
package app.consent.bridge;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the optanonConsent cookie value as string.
 * Convert the result to keyValue map
 * Get value corresponding to key = groups
 * Return the groups json
 */
public class OptanonCookieParser {

    public final String optanonCookieString;

    public OptanonCookieParser(String optanonCookie) {
        this.optanonCookieString = optanonCookie;
        Log.i("OCParser", "optanonCookieString = " + optanonCookieString);
    }


    public CookieGroups parse() throws UnsupportedEncodingException, JSONException {
        CookieGroups cG = new CookieGroups();
        // This is a plain substring test over the whole string, so "groups" inside another key or
        // value also passes it.
        if (!StringUtils.isBlank(optanonCookieString) && optanonCookieString.contains("groups")) {
            String[] keyValuePairs = optanonCookieString.split("&");

            Map<String, String> map = new HashMap<>();

            for (int i = 0; i < keyValuePairs.length; i++) {
                // A pair without '=', or with more than one, is logged and dropped. A later
                // duplicate key overwrites an earlier one.
                String[] keyValue = keyValuePairs[i].split("=");
                if (keyValue.length == 2)
                    map.put(keyValue[0], keyValue[1]);
                else
                    Log.i("OCParser", "Wrong keyValue map: " + keyValuePairs[i]);
            }

            String groups = map.get("groups");
            if (!StringUtils.isBlank(groups)) {
                // For example, C0001%3A1%2CC0002%3A0 decodes to C0001:1,C0002:0 and ends up as
                // {"C0001":1,"C0002":0}.
                groups = URLDecoder.decode(groups, "UTF-8");
            } else {
                groups = null;
                Log.e("OCParser", "getting group empty");
            }

            if (!TextUtils.isEmpty(groups)) {
                JSONObject jsonObject = new JSONObject();
                String[] groupsWithStatus = groups.split(",");

                for (int i = 0; i < groupsWithStatus.length; i++) {
                    String[] keyValue = groupsWithStatus[i].split(":");
                    if (keyValue.length == 2)
                        jsonObject.put(keyValue[0], Integer.parseInt(keyValue[1]));
                    else
                        Log.i("OCParser", "Wrong keyValue map: " + groupsWithStatus[i]);
                }

                cG.groupsJson = jsonObject.toString();
            }
        }

        return cG;
    }
}
