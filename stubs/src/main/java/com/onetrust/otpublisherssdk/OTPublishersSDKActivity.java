/*
 * STAND-IN: this class stands in for the OneTrust SDK's activity (com.onetrust.otpublisherssdk), which no registry
 * here serves. It has only the members app.consent.bridge.JsBridge calls. The stubs module is built before the
 * SDK, so it reaches the app.consent handlers by name (reflection), not by type.
 */
package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.util.Log;

/** Hands the values the consent banner's JavaScript evaluated to the handlers that store or log them. */
public class OTPublishersSDKActivity {

    public static final String CONSENT_LOG_HANDLER = "app.consent.handlers.ConsentLogHandler";
    /** sendConsent action that logs a payload; 4 means "data subject changed". */
    public static final int LOG_CONSENT_ACTION = 1;

    /** Stores {@code data} through the handler's {@code saveData(String)} (an app.consent ScriptHandler). */
    public void a(String data, Object handler, Context context) {
        try {
            handler.getClass().getMethod("saveData", String.class).invoke(handler, data);
        } catch (ReflectiveOperationException e) {
            Log.e("OTPublishersSDK", "saving evaluated data failed", e);
        }
    }

    /** Logs the consent-logging payload: ConsentLogHandler stores it and, when the purposes changed, sends it. */
    public void a(Context context, String consentPayload) {
        try {
            Object handler = Class.forName(CONSENT_LOG_HANDLER).getConstructor(Context.class).newInstance(context);
            Object subjectId = handler.getClass().getMethod("getSubjectId").invoke(handler);
            handler.getClass().getMethod("sendConsent", Context.class, String.class, String.class, int.class)
                    .invoke(handler, context, subjectId, consentPayload, LOG_CONSENT_ACTION);
        } catch (ReflectiveOperationException e) {
            Log.e("OTPublishersSDK", "consent logging failed", e);
        }
    }
}
