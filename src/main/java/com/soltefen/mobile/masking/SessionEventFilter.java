/*
 * A session-level pipeline stage that stamps each event before deciding whether to drop it. It
 * sets the orientation index, the SDK type as event name, the screen state, the screen's rules and
 * the dialog/Flutter markers. Non-crash events are dropped while the session is paused, or when a
 * screen-transition event falls on an excluded screen. All events then face the swipe, level-5,
 * excluded-action and swipe-ratio checks. `load` replaces the configurable fields used by
 * `process`.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.agent.CrashHandler;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.util.OrientationUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SessionEventFilter extends EventProcessor implements FeatureSource {

    public static final Logger logger = LogFactory.getLogger(SessionEventFilter.class);

    /**
     * These initializers run after `super(context)` returns, so they depend on `context` having
     * been set by the superclass constructor.
     */
    public final DeviceInfo deviceState = (DeviceInfo) context.getService(13);
    public final Configs.AppInfo sessionInfo = (Configs.AppInfo) context.getService(26);
    public final ViewVisibilityTracker screenTracker = (ViewVisibilityTracker) context.getService(7);
    public final ActivityTracker sessionState = (ActivityTracker) context.getService(2);
    public final CrashHandler crashHandler = (CrashHandler) context.getService(27);
    public final com.soltefen.mobile.screen.ScreenTracker screenConfig = (ScreenTracker) context.getService(28);
    public final String sdkType;

    /**
     * False until `load` reads `crashRecording.recoverFromOverwrite`; only when true does
     * `process` reinstall the crash handler.
     */
    public boolean recoverFromOverwrite;

    public Collection<ActionType> excludedActions = Collections.emptyList();
    /**
     * With the default of 100, a touch gesture is kept whenever
     * `ConfigManager.rollSessionPercent()` is at most 100.
     */
    public Integer screenshotOnSwipeRatio = 100;

    public static final String DEFAULT_SDK_TYPE = "Native";
    public static final Collection<EventHandler.EventType> excludableScreenEvents = Arrays.asList(EventHandler.EventType.Activity, EventHandler.EventType.Fragment, EventHandler.EventType.PageUnload);

    public SessionEventFilter(ServiceLocator context) {
        super(context);
        ServiceSettings configStore = (ServiceSettings)context.getService(3);
        String configuredSdkType = (String) configStore.getValue("sdkType");
        // A missing `sdkType` setting falls back to "Native", which `process` then writes as every
        // event's name.
        sdkType = configuredSdkType == null ? DEFAULT_SDK_TYPE : configuredSdkType;
    }

    @Override
    public ProcessResult process(EventInfo event, EventHandler.EventType type) {
        // set the orientation index if it was not set yet ("-1"):
        if (event.getIndex() == -1) {
            event.setIndex(OrientationUtils.toOrientationId(deviceState.getOrientation()));
        }
        event.setEventName(sdkType);
        ScreenTracker.ScreenNamesState screen = screenConfig.getScreenNamesState();
        event.setScreen(screen);
        markHybridActivity(event);

        //--------- Cant discard events on crash ---------
        if (type != EventHandler.EventType.Crash) {
            if (sessionState.isPaused()) {
                logger.log('d', "Session is paused, EVENT %s is discarded!", event);
                return ProcessResult.Discard;
            }
            // Screen exclusion only applies to Activity, Fragment and PageUnload events; touches
            // on an excluded screen are not dropped by this check.
            if (excludableScreenEvents.contains(type) && screenConfig.isExcluded(event.getScreen())) {
                logger.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", event.getActionType(), event.getScreen());
                return ProcessResult.Discard;
            }
        }
        //--------- update events data to match session  ---------
        // the event's flags (native/hybrid/web) are set by UserEventProcessor.setEventPriority after the stages
        SensitiveScreenRules rules = screenTracker.getViewEntry(event.getScreen());
        event.setMeta(rules);
        event.setScreenName(screen.getDisplayName());
        if (event.getActionType() == ActionType.Activity) {
            // For Activity events the target name becomes the screen that was shown before.
            event.setTargetName(screenConfig.getPreviousScreen());
        }
        //--------- Filters for events that can be discarded ---------
        // discard swipes that are forced or whose screen rules are enabled
        if (ActionType.Swipe == event.getActionType() && (event.isForced() || rules.isEnabled())) {
            logger.log('d', "Discarding event on screen %s as swipe events excluded", event.getScreen());
            return ProcessResult.Discard;
        }
        // The check runs on every event that reaches this point and reinstalls the handler
        // whenever some other default uncaught-exception handler has replaced it.
        if (recoverFromOverwrite && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) && crashHandler != null) {
            crashHandler.install();
        }
        // Touch and Tilt events on a screen whose rules report level 5 are dropped; other levels
        // and types pass this check.
        if (isTouchOrTilt(rules.getLevel(), type)) {
            return ProcessResult.Discard;
        }

        ActionType actionType = event.getActionType();
        if (actionType == null) {
            // An event without an action type bypasses both the excluded-action list and the
            // swipe-ratio check.
            return ProcessResult.Processed;
        }

        if (excludedActions.contains(actionType)) {
            return ProcessResult.Discard;
        }

        if (type == EventHandler.EventType.Touch) {
            // Gestures in Touch events survive only when `exceedsSwipeRatio` holds, for example
            // ratio 30 with a roll of 25 keeps them, while a roll of 40 drops them.
            if (ActionType.isGesture(actionType) && !exceedsSwipeRatio()) {
                return ProcessResult.Discard;
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode configData) {

        // Replaces the whole collection; a missing key yields an empty list, so no action is
        // excluded.
        excludedActions = ConfigManager.toMaskingModes(configData.getOrDefault("excludedActions", Collections.emptyList()));
        screenshotOnSwipeRatio = configData.getValueOrDefault("screenshotOnSwipeRatio", 100);

        ConfigNode crashRecordingConfigNode = configData.subConfig("crashRecording");
        recoverFromOverwrite = crashRecordingConfigNode.getValueOrDefault("recoverFromOverwrite", false);
    }

    public final boolean isTouchOrTilt(int level, EventHandler.EventType type) {
        return level == 5 && (type == EventHandler.EventType.Touch || type == EventHandler.EventType.Tilt);
    }

    public final void markHybridActivity(EventInfo event) {
        // Matching is by exact type name: "Dialog" marks the event internal and "FlutterActivity"
        // marks it forced; any other name changes neither flag.
        String currentActivity = sessionState.getTopElement().getTypeName();
        // Events on dialogs are marked internal:
        if ("Dialog".equals(currentActivity)) {
            event.setInternal(true);
        }
        // Events on flutter activity are forced:
        if ("FlutterActivity".equals(currentActivity)) {
            event.setForced(true);
        }
    }

    public final boolean exceedsSwipeRatio() {
        return screenshotOnSwipeRatio >= ConfigManager.rollSessionPercent();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }
}
