// Part of the stand-in for the collector server (see CollectorServer).
package stubs.collector;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** One upload the stand-in collector received: where it went, its headers and cookies, its body before and after decryption. */
public final class Upload {

    /** "event", "screenshot" or "batch" (the URL path kind). */
    public final String kind;
    public final String appId;
    public final String sessionId;
    /** The hit id of event and screenshot URLs; -1 for batches (see the CLSBATCH cookie). */
    public final int hitId;
    /** Path and query as requested. */
    public final String uri;
    /** Request headers, names in lower case. */
    public final Map<String, String> headers;
    /** The Cookie header split into its parts (CLSAPPID, CLSMOBILESID, CLSHITID, CLSEVENT, CLSTYPE, ...). */
    public final Map<String, String> cookies;
    public final byte[] body;
    /** The body decrypted with the unwrapped X-Glassbox-Client-Key AES key; null when it couldn't be. */
    public final byte[] decrypted;
    /** Why the body couldn't be decrypted, or null. */
    public final String decryptError;
    /** null without an X-Glassbox-Challenge header, else whether it decrypted to "GB-AUTH-&lt;appId&gt;". */
    public final Boolean challengeValid;

    Upload(String kind, String appId, String sessionId, int hitId, String uri, Map<String, String> headers,
           Map<String, String> cookies, byte[] body, byte[] decrypted, String decryptError, Boolean challengeValid) {
        this.kind = kind;
        this.appId = appId;
        this.sessionId = sessionId;
        this.hitId = hitId;
        this.uri = uri;
        this.headers = Collections.unmodifiableMap(headers);
        this.cookies = Collections.unmodifiableMap(cookies);
        this.body = body;
        this.decrypted = decrypted;
        this.decryptError = decryptError;
        this.challengeValid = challengeValid;
    }

    /** The decrypted body as UTF-8 text (event JSON), or null. */
    public String text() {
        return decrypted != null ? new String(decrypted, StandardCharsets.UTF_8) : null;
    }

    /** The event type of the CLSEVENT cookie, or null. */
    public String eventType() {
        return cookies.get("CLSEVENT");
    }

    @Override
    public String toString() {
        String text = text();
        String shown;
        if (decrypted == null) {
            shown = "<not decrypted: " + decryptError + ">";
        } else if ("screenshot".equals(kind) || !looksLikeText(decrypted)) {
            shown = "<" + decrypted.length + " bytes>";
        } else {
            shown = text.length() > 400 ? text.substring(0, 400) + "..." : text;
        }
        return String.format("%s app=%s session=%s hit=%d event=%s type=%s challenge=%s size=%d: %s", kind, appId, sessionId,
                hitId, eventType(), cookies.get("CLSTYPE"), challengeValid, body.length, shown);
    }

    private static boolean looksLikeText(byte[] bytes) {
        int n = Math.min(bytes.length, 64);
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xff;
            if (b < 0x09 || (b > 0x0d && b < 0x20)) {
                return false;
            }
        }
        return true;
    }
}
