/*
 * Decides, for each screen-level or tap event, whether to capture a clickmap. On a capture it
 * walks the event's target view hierarchy, collects the clickable views and turns the event into a
 * clickMap event that carries them. load reads the feature toggle and the clickmap sub-config and
 * has to run before process. process checks isEligible, then shouldCapture, then calls
 * collectClickableViews. Each screen key keeps OR-combined event index bits in clickmapCounts, so
 * an index already recorded for a key is not captured again. Unless forced capture is on, a
 * per-session counter and a random roll also limit captures.
 */
package com.soltefen.mobile.masking;

import android.view.View;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.ClickableView;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.ViewTraversal;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClickmapCapture extends EventProcessor implements FeatureSource {

    public static final String FORCE_CLICKMAP_KEY = "forceClickmap";
    public static final String CLICKMAPS_PER_SESSION_KEY = "clickmapsPerSession";
    public static final String CLICKMAP_CAPTURE_CHANCE_KEY = "clickmapCaptureChance";
    public static final String CLICKMAP_KEY = "clickmap";

    public static final Logger LOG = LogFactory.getLogger(ClickmapCapture.class);
    /**
     * These screen-level event types are eligible on their own; any other type is eligible only
     * for tap or long-press actions (see isEligible).
     */
    public static final Collection<EventHandler.EventType> CLICKMAP_SCREEN_TYPES = new HashSet<>(
            Arrays.asList(EventHandler.EventType.Activity, EventHandler.EventType.Fragment, EventHandler.EventType.Dialog,
                    EventHandler.EventType.StartScreenName));

    /**
     * Maps a screen key to the bitwise OR of every event index recorded for it, so despite the
     * name it holds bits, not counts.
     */
    public final Map<String, Integer> clickmapCounts = new ConcurrentHashMap<>();
    public final ViewTraversal<View> viewVisitor;
    public final FeatureCapabilities featureToggles;
    public final ViewVisibilityTracker traversalSettings;

    public boolean clickmapEnabled;
    public boolean forceCapture;
    public int clickmapsPerSession;
    public float captureChance;
    /**
     * Counts the captures that won the random roll, compared against clickmapsPerSession in
     * shouldCapture.
     */
    public int clickmapsCaptured;
    public SelectorBuilderSettings selectorSettings;

    /**
     * Services are looked up by number and cast; the toggles feed load and the visibility tracker
     * feeds each ViewCollector.
     */
    public ClickmapCapture(ServiceLocator sl, ViewTraversal<View> visitor) {
        viewVisitor = visitor;
        context = sl;
        featureToggles = (FeatureCapabilities) sl.getService(12);
        traversalSettings = (ViewVisibilityTracker) sl.getService(7);
    }

    /**
     * Always returns Processed. The event is only changed when a capture happens and at least one
     * clickable view is found, in which case its attachments, category and UUID are replaced.
     */
    @Override
    public ProcessResult process(EventInfo evt, EventHandler.EventType prevEventType) {

        if (!clickmapEnabled) {
            return ProcessResult.Processed;
        }
        if (!isEligible(evt, prevEventType)) {
            return ProcessResult.Processed;
        }

        if (shouldCapture(evt, prevEventType)) {

            LOG.log('d', "About to capture clickmap for screen %s", evt.getScreen().getDisplayName());
            long clickmapStart = System.currentTimeMillis();
            final Collection<ClickableView> clickableViews = collectClickableViews(evt.getTargetView(), evt.getMeta());
            // The traversal time is recorded even when collection returned null or nothing.
            evt.putAttribute("ClickableViewsTotalTraverseTimeMillis",System.currentTimeMillis()-clickmapStart);

            int index = evt.getIndex();
            if (!CollectionUtils.isNullOrEmpty(clickableViews)) {
                evt.setAttachments(clickableViews);
                evt.setCategory(EventType.clickMap);
                evt.setUuid(UUID.randomUUID());
                // The key recorded for each event type matches the key shouldCapture computed for
                // that type, so a later isNotYetCaptured check with the same index bits on that
                // screen returns false.
                if (prevEventType == EventHandler.EventType.Activity) {
                    recordClickmapFlag(evt.getScreen().getActivityName(), index);
                }
                if (prevEventType == EventHandler.EventType.Fragment) {
                    recordClickmapFlag(evt.getScreen().getFragmentName(), index);
                }
                if (prevEventType == EventHandler.EventType.StartScreenName) {
                    recordClickmapFlag(evt.getScreen().getScreenName(), index);
                }
                if (prevEventType == EventHandler.EventType.Dialog) {
                    recordClickmapFlag(dialogScreenName(evt), index);
                }

                if (prevEventType == EventHandler.EventType.Touch) {
                    recordClickmapFlag(evt.getScreen().getDisplayName(), index);
                }
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * Synchronized on this instance, so only one traversal runs at a time. It returns null rather
     * than an empty collection when there is no view, and it builds a fresh ViewCollector per
     * call, so matches never carry over between calls.
     */
    public final synchronized Collection<ClickableView> collectClickableViews(View targetView, SensitiveScreenRules settings) {

        if (targetView == null || targetView.getResources() == null) {
            // a web event has no target view; without resources there are no display metrics to measure with
            return null;
        }
        ViewCollector viewHierarchyVisitor = new ViewCollector(traversalSettings,
                targetView.getResources().getDisplayMetrics(),
                selectorSettings,
                settings);
        viewVisitor.traverse(targetView, viewHierarchyVisitor);
        return viewHierarchyVisitor.getMatches();
    }

    @Override
    public void load(ConfigNode config) {
        // When the toggle is off, the sub-config is still fetched but the capture fields keep
        // their earlier values. The defaults are no forced capture, one clickmap per session and a
        // chance of 0.1.
        clickmapEnabled = featureToggles.isEnabled(Feature.clickmap);
        ConfigNode clickmapConfig = config.subConfig(CLICKMAP_KEY);

        if (clickmapEnabled) {
            this.forceCapture = clickmapConfig.getOrDefault(FORCE_CLICKMAP_KEY, Boolean.FALSE);
            this.clickmapsPerSession = clickmapConfig.getOrDefault(CLICKMAPS_PER_SESSION_KEY, 1);
            this.captureChance = clickmapConfig.getNumber(CLICKMAP_CAPTURE_CHANCE_KEY, 0.1F).floatValue();
            this.selectorSettings = SelectorBuilderSettings.fromSettings(config);
            LOG.log('i', "Clickmap feature enabled with configuration:" +
                            "[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f;  selectorBuilderSettings:%s]",
                    forceCapture, clickmapsPerSession, captureChance, selectorSettings);
        }
    }

    public final void recordClickmapFlag(String key, int index) {
        // bitwise OR
        Integer existing = clickmapCounts.get(key);
        // Example: the key already holds 1 (binary 001) and the index is 4 (100), so 5 (101) is
        // stored; the first record for a key stores the index as is.
        Integer countedValue = index;
        if (existing != null) {
            countedValue = existing | index;
        }
        clickmapCounts.put(key, countedValue);
    }

    /**
     * True when none of the event's index bits are set for the screen. Example: stored 5 (101)
     * with index 4 gives 4 & 5 = 4, so false; index 2 gives 0, so true. An unknown key counts as 0
     * and always passes.
     */
    public final boolean isNotYetCaptured(EventInfo evt, String screenName) {

        // bitwise AND
        int index = evt.getIndex();
        Integer existing = clickmapCounts.get(screenName);
        existing = existing == null ? 0 : existing;
        return (index & existing) == 0;
    }

    /**
     * Alert actions use the dialog key, so a dialog tap is tracked apart from taps on the screen
     * that owns it.
     */
    public final String screenKeyFor(EventInfo evt) {
        String screenName;
        if (evt.getActionType() == ActionType.Alert) {
            screenName = dialogScreenName(evt);
        } else {
            screenName = evt.getScreen().getDisplayName();
        }
        return screenName;
    }

    /**
     * The key starts as the activity name and is replaced for fragment, named-screen and dialog
     * events, or for taps. Then an already-captured key always wins over forced capture, and
     * forced capture skips both the session limit and the roll.
     */
    public final boolean shouldCapture(EventInfo evt, EventHandler.EventType eventType) {

        ScreenTracker.ScreenNamesState screen = evt.getScreen();
        String key = screen.getActivityName();
        if ( eventType == EventHandler.EventType.Fragment) {
            key = screen.getFragmentName();
        } else if ( eventType == EventHandler.EventType.StartScreenName) {
            key = screen.getScreenName();
        } else if (eventType == EventHandler.EventType.Dialog) {
            key = dialogScreenName(evt);
        }
        else if (ActionType.isTapOrLongPress(evt.getActionType())) {
            key = screenKeyFor(evt);
        }
        if (!isNotYetCaptured(evt, key)) {
            return false;
        }
        if (forceCapture) {
            return true;
        }

        if (clickmapsCaptured >= clickmapsPerSession) {
            return false;
        }

        // the capture chance is a fraction, compared against a roll in percent
        float capturePercent = captureChance * 100;
        // A chance of 0 never captures and skips the roll.
        if (capturePercent == 0) {
            return false;
        }
        double threshold = capturePercent;
        // Math.random gives [0,1), so the roll falls in [0,100). With the default 0.1 the
        // threshold of 10 captures about one time in ten, and a chance of 1 or more always
        // captures.
        double roll = Math.random() * 100;

        // The counter goes up only on a winning roll, before any views are collected.
        if (threshold >= roll) {
            clickmapsCaptured++;
        }
        return threshold >= roll;
    }

    /**
     * Events that are not screen-level pass only as taps or long presses; analytics-or-strict meta
     * and finished events are rejected in every case.
     */
    public final boolean isEligible(EventInfo evt, EventHandler.EventType eventType) {
        if (!CLICKMAP_SCREEN_TYPES.contains(eventType)
                && !ActionType.isTapOrLongPress(evt.getActionType())) {
            return false;
        }
        return !evt.getMeta().isAnalyticsOrStrict() && !evt.isFinished();
    }

    public final String dialogScreenName(EventInfo evt) {
        // Joins the activity name, "Dialog" and the target view's string form with ">" separators;
        // an activity name A gives "A>Dialog>" followed by the view's toString.
        return evt.getScreen().getActivityName() + ">" + "Dialog" + ">" + evt.getTargetView();
    }

    @Override
    public String toString() {
        return "d";
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }
}
