/*
 * Exposes a session-recording SDK to JavaScript as the native module named Storyboard, mostly by
 * forwarding each @ReactMethod call to the SDK's static entry class. start builds the SDK settings
 * from the JavaScript arguments, registers this module as the session listener and starts
 * recording. The view-level methods first turn a React view tag into an Android View on the UI
 * thread. JavaScript hands in one-shot callbacks through the handle methods; these are kept in
 * fields until the matching SessionCallback event fires, then invoked once and cleared.
 */
package com.evdevel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.StartupSettings;
import com.soltefen.mobile.VisibilityFlags;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoryboardReactModule extends ReactContextBaseJavaModule implements SessionCallback {
    private static final String SDK_TYPE_REACT = "ReactNative";

    private final ReactApplicationContext reactContext;

    /**
     * Each slot holds at most one pending JavaScript callback. A new handle call replaces the
     * previous one, and the matching event clears it after invoking it.
     */
    private Callback sessionInitializedCallbackRef;
    private Callback sessionStartedCallbackRef;
    private Callback configurationUpdatedCallbackRef;
    private Callback sessionStoppedCallbackRef;
    private Callback sessionFailedCallbackRef;
    private Callback sessionWarningCallbackRef;
    private Callback sessionExcludedCallbackRef;

    public StoryboardReactModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Storyboard";
    }

    /**
     * Work to run once resolveViewAndExecute has found the native view for a React tag.
     */
    interface OnViewResolved {
        void onViewResolved(View view);
    }

    /**
     * Any exception from building or starting is caught and only logged, so JavaScript gets no
     * error signal and recording simply does not begin. A null screensToExclude makes
     * convertArrayToStrList throw, and that exception lands in the same catch.
     */
    @ReactMethod
    public void start(String reportUrl, String appId, final boolean hybridMode, final boolean internalConfigPolicy, ReadableArray screensToExclude, boolean disableNativeDetection, int monitorSessionRatio, String cuid) {
        try {
            StartupSettings.StartupSettingsBuilder storyboardSettings = StartupSettings.StartupSettingsBuilder.aSettingsBuilder();
            // Prefers the React application context and falls back to the holder's stored context
            // when the React context or its application context is missing.
            Context context = this.reactContext != null ? reactContext.getApplicationContext() : null;
            if (context == null) {
                context = AppContextHolder.getContext();
            }

            storyboardSettings.withReportUrl(reportUrl)
                    .withAppId(appId)
                    .withSDKType(SDK_TYPE_REACT)
                    .withActivityCtx(getCurrentActivity())
                    .withApplicationCtx(context);

            // cuid is optional and is only set when JavaScript passed one.
            if (cuid != null) {
                storyboardSettings.withCuid(cuid);
            }

            if (hybridMode) {
                storyboardSettings.hybridMode();
            }

            if (internalConfigPolicy) {
                storyboardSettings.setInternalConfigurationPolicy();
            }

            // Non-string entries are dropped, and an empty result skips the exclusion setting
            // entirely rather than passing an empty list.
            List<String> dynamicScreensToExclude = convertArrayToStrList(screensToExclude);

            if (!dynamicScreensToExclude.isEmpty()) {
                storyboardSettings.withScreensToExclude(dynamicScreensToExclude);
            }

            if (disableNativeDetection) {
                storyboardSettings.disableNativeScreenDetection();
            }

            storyboardSettings.withMonitorSessionRatio(monitorSessionRatio);

            // The listener is registered before start, so the callbacks stored by the handle
            // methods can receive events from this session.
            Glassbox.setSessionCallback(this);

            Glassbox.start(storyboardSettings.build());
        } catch (Exception ex) {
            Log.e("Storyboard", "Exception starting Storyboard SDK session recording aborted", ex);
        }
    }

    @ReactMethod
    public void setViewTag(final int tag, final String viewTag) {
        resolveViewAndExecute(tag, new OnViewResolved() {
            @Override
            public void onViewResolved(View view) {
                Glassbox.getUserTagManager().setTag(view, viewTag);
            }
        });
    }

    @ReactMethod
    public void startScreen(String name) {
        Glassbox.startScreen(name);
    }

    /**
     * Any exception from the SDK is swallowed with a debug log, so JavaScript cannot tell that the
     * screen was not started.
     */
    @ReactMethod
    public void startScreenWithDelay(String name, int delayMs) {
        try {
            Glassbox.startScreen(name, delayMs);
        } catch (Exception ex) {
            Log.d("Storyboard", "Exception when calling start screen with delay, delayMS must be >= 0");
        }
    }

    @ReactMethod
    public void endScreen() {
        Glassbox.endScreen();
    }

    @ReactMethod
    public void stop() {
        try {
            Glassbox.stop();
        } catch (Exception e) {
            Log.d("Storyboard", "Exception when stopping Storyboard SDK");
        }
    }

    @ReactMethod
    public void pauseSession() {
        Glassbox.pauseSession();
    }

    @ReactMethod
    public void resumeSession() {
        Glassbox.resumeSession();
    }

    /**
     * A null map sends the event with null data. Otherwise the payload goes through
     * ModuleHelpers.toMap, so numbers arrive as Doubles and JSON nulls as the string "null".
     * Conversion or reporting errors are only logged.
     */
    @ReactMethod
    public void reportEvent(String eventName, ReadableMap map) {
        try {
            Map<String, Object> data = null;
            if (map != null) {
                data = ModuleHelpers.toMap(map);
            }
            Glassbox.reportCustomEvent(eventName, data);
        } catch (Exception ex) {
            Log.d("Storyboard", "Exception when trying to report event");
        }
    }

    /**
     * Queues the lookup with addUIBlock, so it runs on the UI thread after pending view operations
     * and a tag for a just-created view can resolve; the caller returns before the action runs.
     * Without a UIManagerModule the request is dropped silently. An unknown tag, or any exception
     * inside the action, is only logged.
     */
    private void resolveViewAndExecute(final int handle, final OnViewResolved onViewResolved) {
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            return;
        }

        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    View view = nativeViewHierarchyManager.resolveView(handle);
                    if (view != null) {
                        onViewResolved.onViewResolved(view);
                    } else {
                        Log.d("Storyboard", "Could not find view with id " + handle);
                    }
                } catch (Exception e) {
                    Log.d("Storyboard", "Exception when trying to locate view " + handle);
                }
            }
        });
    }

    /**
     * With a null map or no known keys, the builder is built without changes. touchMode must match
     * a TouchMode constant name exactly, case included; an unknown name is logged and ignored
     * while the rest still applies. omitAnalytics is only turned on when the key is present and
     * true.
     */
    @ReactMethod
    public void setViewAsSensitive(final int tag, final ReadableMap readableMap) {
        resolveViewAndExecute(tag, new OnViewResolved() {
            @Override
            public void onViewResolved(View view) {
                VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlags.builder();

                if (readableMap != null) {
                    if (readableMap.hasKey("touchMode")) {
                        try {
                            builder.touchMode(VisibilityFlags.TouchMode.valueOf(readableMap.getString("touchMode")));
                        } catch (IllegalArgumentException e) {
                            Log.e("Storyboard", "Failed to parse VisibilityFlags.TouchMode", e);
                        }
                    }

                    if (readableMap.hasKey("omitAnalytics") && readableMap.getBoolean("omitAnalytics")) {
                        builder.omitAnalytics();
                    }
                }

                VisibilityFlags visibilityFlags = builder.build();

                Log.d("Storyboard", "visibilityFlags=" + visibilityFlags.getTouchState() + ", omitAnalytics=" + visibilityFlags.isOmitAnalytics());

                Glassbox.setViewAsSensitive(view, visibilityFlags);
            }
        });
    }

    @ReactMethod
    public void disableViewHiding(final int tag) {
        resolveViewAndExecute(tag, new OnViewResolved() {
            @Override
            public void onViewResolved(View view) {
                Glassbox.disableViewSensitivity(view);
            }
        });
    }

    @ReactMethod
    public void trackView(final int tag) {
        resolveViewAndExecute(tag, new OnViewResolved() {
            @Override
            public void onViewResolved(View view) {
                try {
                    // A container that is not itself a WebView is searched one level deep, and its
                    // first WebView child replaces the target.
                    if (view instanceof ViewGroup && !(view instanceof WebView)) {
                        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                            if (((ViewGroup) view).getChildAt(i) instanceof WebView) {
                                view = ((ViewGroup) view).getChildAt(i);
                                break;
                            }
                        }
                    }
                    // If no WebView was found, this cast throws and the catch below logs it, so
                    // nothing is tracked.
                    WebView webView = (WebView) view;
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    Glassbox.trackView(webView);
                } catch (Exception ex) {
                    Log.e("Storyboard", "Exception when trying to track view " + tag, ex);
                }
            }
        });
    }

    /**
     * Exactly one of the two callbacks is invoked: success with the link text, or error when the
     * SDK returns no link.
     */
    @ReactMethod
    public void generateSessionLink(Callback success, Callback error) {
        String sessionLink = Glassbox.generateSessionLink();
        if (sessionLink != null) {
            success.invoke(sessionLink);
        } else {
            error.invoke("error creating session link");
        }
    }

    // Integration types: 0 = AppsFlyer, 1 = Crashlytics
    @ReactMethod
    public void integrationTokens(String integration, Callback success, Callback error) {
        if (integration == null || integration.isEmpty()) {
            error.invoke("integrationTokens must have a valid integration type parameter");
            return;
        }
        // Matching is case-insensitive, so a mixed-case name hits the same lowercase label. The
        // token map is converted to a bridge map, and a null map from the SDK reaches success as
        // null rather than going to error.
        switch (integration.toLowerCase()) {
            case "crashlytics":
                success.invoke(toReadableMap(Glassbox.integrationTokens(1)));
                break;
            case "appsflyer":
                success.invoke(toReadableMap(Glassbox.integrationTokens(0)));
                break;
            default:
                error.invoke("integrationTokens must have a valid integration type parameter");
                break;
        }
    }

    /**
     * Uses the same context fallback as start, so opting out still has a context when the React
     * context has no application context.
     */
    @ReactMethod
    public void optOut() {
        Context context = this.reactContext != null ? reactContext.getApplicationContext() : null;
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        Glassbox.optOut(context);
    }

    @ReactMethod
    public void optIn() {
        Context context = this.reactContext != null ? reactContext.getApplicationContext() : null;
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        Glassbox.optIn(context);
    }

    /**
     * Keeps only string elements, in order, so ["a", 3, "b"] gives [a, b]. The argument must not
     * be null, since size() is called on it directly.
     */
    public List<String> convertArrayToStrList(ReadableArray readableArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
          if (readableArray.getType(i) == ReadableType.String) {
            list.add(readableArray.getString(i));
          }
        }
        return list;
    }

    /**
     * Null guard so that a missing token map reaches JavaScript as null instead of failing inside
     * ModuleHelpers, which iterates entrySet.
     */
    private ReadableMap toReadableMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        return ModuleHelpers.toReadableMap(map);
    }

    // Integration types: 0 = AppsFlyer, 1 = Crashlytics
    @ReactMethod
    public void isIntegrationTokensReady(String integration, Callback success, Callback error) {
        if (integration == null || integration.isEmpty()) {
            error.invoke("isIntegrationTokensReady must have a valid integration type parameter");
            return;
        }
        // Same case-insensitive name mapping as integrationTokens; success receives the SDK's
        // boolean ready state.
        switch (integration.toLowerCase()) {
            case "crashlytics":
                success.invoke(Glassbox.isIntegrationTokensReady(1));
                break;
            case "appsflyer":
                success.invoke(Glassbox.isIntegrationTokensReady(0));
                break;
            default:
                error.invoke("isIntegrationTokensReady must have a valid integration type parameter");
                break;
        }
    }

    /**
     * Calls success with the current id, or error when the SDK returns none.
     */
    @ReactMethod
    public void sessionId(Callback success, Callback error) {
        String sessionId = Glassbox.getSessionId();
        if (sessionId != null) {
            success.invoke(sessionId);
        } else {
            error.invoke("error retrieving session id");
        }
    }

    @ReactMethod
    public void notifyScreenLoadBegin(String screenName) {
        Glassbox.onScreenLoadBegin(screenName);
    }

    @ReactMethod
    public void notifyScreenLoaded(String screenName) {
        Glassbox.onScreenLoaded(screenName);
    }

    @ReactMethod
    public void notifyScreenUnload(String screenName) {
        Glassbox.onScreenUnload(screenName);
    }

    /**
     * Stores the callback for the next session-initialized event, replacing any earlier one that
     * has not yet fired.
     */
    @ReactMethod
    public void handleSessionInitialized(Callback callback) {
        sessionInitializedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionStartedWithConfiguration(Callback callback) {
        sessionStartedCallbackRef = callback;
    }

    @ReactMethod
    public void handleConfigurationUpdated(Callback callback) {
        configurationUpdatedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionStopped(Callback callback) {
        sessionStoppedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionWarningReceived(Callback callback) {
        sessionWarningCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionFailedWithError(Callback callback) {
        sessionFailedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionExcludedWithReasonAndConfiguration(Callback callback) {
        sessionExcludedCallbackRef = callback;
    }

    /**
     * Each event method below invokes its stored callback at most once and then clears the field,
     * because a React Native callback may be invoked only once. Events that arrive with no stored
     * callback are ignored, so JavaScript must register again to hear the next one.
     */
    @Override
    public void onSessionInitialized() {
        if (sessionInitializedCallbackRef == null) {
            return;
        }

        sessionInitializedCallbackRef.invoke("sessionInitialized");
        sessionInitializedCallbackRef = null;
    }

    /**
     * The configuration is flattened to a bridge map: nested values become their toString text and
     * null values are dropped.
     */
    @Override
    public void onSessionStarted(Map<String, Object> configuration) {
        if (sessionStartedCallbackRef == null) {
            return;
        }

        sessionStartedCallbackRef.invoke(ModuleHelpers.toReadableMap(configuration));
        sessionStartedCallbackRef = null;
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> configuration) {
        if (configurationUpdatedCallbackRef == null) {
            return;
        }

        configurationUpdatedCallbackRef.invoke(ModuleHelpers.toReadableMap(configuration));
        configurationUpdatedCallbackRef = null;
    }

    @Override
    public void onSessionStopped() {
        if (sessionStoppedCallbackRef == null) {
            return;
        }

        sessionStoppedCallbackRef.invoke("sessionStopped");
        sessionStoppedCallbackRef = null;
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
        if (sessionFailedCallbackRef == null) {
            return;
        }

        // Only the throwable's toString text, its class name and message, crosses the bridge, not
        // the stack trace.
        sessionFailedCallbackRef.invoke(throwable.toString());
        sessionFailedCallbackRef = null;
    }

    @Override
    public void onSessionWarning(String warning) {
        if (sessionWarningCallbackRef == null) {
            return;
        }

        sessionWarningCallbackRef.invoke(warning);
        sessionWarningCallbackRef = null;
    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> configuration) {
        if (sessionExcludedCallbackRef == null) {
            return;
        }

        // Passes two arguments, the reason text and then the converted configuration, so the
        // JavaScript handler receives them in that order.
        sessionExcludedCallbackRef.invoke(reason, ModuleHelpers.toReadableMap(configuration));
        sessionExcludedCallbackRef = null;
    }
}
