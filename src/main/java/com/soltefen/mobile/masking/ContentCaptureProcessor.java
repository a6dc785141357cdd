/*
 * Gathers the visible, non-sensitive texts and, when enabled, the maskable views from an
 * interaction's target view tree, then attaches them to that interaction. process first checks the
 * feature flags and the interaction's level. It refreshes the screen state and masking rects, then
 * runs viewCapturer with an ElementCollector whose visit callback does the filtering. Whether
 * texts are taken depends on isCaptureAllowed, which compares captureOn with a level chosen from
 * the action or event type. load sets that level and the length limits from the "contentCapture"
 * configuration; collected texts also fire matching "content" custom events.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventRepository;
import com.soltefen.mobile.event.RepositoryEvent;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.MaskingInfo;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.ViewTraversal;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalOptions;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;
import com.soltefen.mobile.viewtree.ViewTraversal.ViewNodeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentCaptureProcessor extends EventProcessor implements FeatureSource {
    /**
     * Capture levels are ordered, and isCaptureAllowed admits any level at or below captureOn;
     * with captureOn = TYPE_GESTURES (3), screens, segments and taps pass but swipes and scrolls
     * (4) do not.
     */
    public static final int TYPE_SCREENS = 1;
    public static final int TYPE_SEGMENTS = 2;
    public static final int TYPE_GESTURES = 3;
    public static final int TYPE_MOTION_GESTURES = 4;
    public static final int TYPE_UNKNOWN = 5;
    public static final String screensKey = "screens";
    public static final String segmentsKey = "segments";
    public static final String gesturesKey = "gestures";
    public static final String motionGesturesKey = "motionGestures";

    /**
     * Defaults to segments until load replaces it with a value from captureTypeOf.
     */
    public Integer captureOn = TYPE_SEGMENTS;
    /**
     * Levels chosen from the action type; isCaptureAllowed checks this map before
     * screenEventLevels.
     */
    public static final Map<ActionType, Integer> gestureLevels;
    public static final Map<EventType, Integer> screenEventLevels;

    static {
        screenEventLevels = new HashMap<>(4);
        screenEventLevels.put(EventType.Activity, TYPE_SCREENS);
        screenEventLevels.put(EventType.Dialog, TYPE_SCREENS);
        screenEventLevels.put(EventType.Fragment, TYPE_SEGMENTS);
        screenEventLevels.put(EventType.StartScreenName, TYPE_SCREENS);
        screenEventLevels.put(EventType.Key, TYPE_GESTURES);
        gestureLevels = new HashMap<>(4);
        gestureLevels.put(ActionType.Tap, TYPE_GESTURES);
        gestureLevels.put(ActionType.LongPress, TYPE_GESTURES);
        gestureLevels.put(ActionType.Swipe, TYPE_MOTION_GESTURES);
        gestureLevels.put(ActionType.Scroll, TYPE_MOTION_GESTURES);
    }

    /**
     * Per-text length limit; maxViewLength caps the summed length of all texts taken in one
     * traversal.
     */
    public int maxElementLength = 1000;
    public int maxViewLength = 10000; // 10k text
    public SelectorBuilderSettings config;

    public final FeatureCapabilities featureFlags;

    public final ViewTraversal<View> viewCapturer;

    public final MaskedViewScanner masker;

    public final ScreenTracker viewportProvider;
    public final ViewVisibilityTracker maskingRules;
    public final ActivityTracker sessionInfo;
    /** The configuration's custom events of type "content", fired by the texts captured here. */
    public final EventRepository customEvents;


    /**
     * Collaborators other than the masker and traversal are looked up in the service locator and
     * cast to their expected types.
     */
    public ContentCaptureProcessor(MaskedViewScanner masker, ViewTraversal<View> viewCapturer, ServiceLocator serviceLocator) {
        super();
        this.viewCapturer = viewCapturer;
        featureFlags = (FeatureCapabilities) serviceLocator.getService(12);
        viewportProvider = (ScreenTracker) serviceLocator.getService(28);
        maskingRules = (ViewVisibilityTracker) serviceLocator.getService(7);
        sessionInfo = (ActivityTracker) serviceLocator.getService(2);
        customEvents = (EventRepository) serviceLocator.getService(24);
        this.masker = masker;
    }

    @Override
    public ProcessResult process(EventInfo interaction, EventType eventType) {

        // Work is skipped entirely when neither capture feature is on or the interaction's level
        // is unknown.
        if ((
            featureFlags.isEnabled(Feature.contentCapture) ||
            featureFlags.isEnabled(Feature.maskingInfo)
            )
            && interaction.getMeta().getLevel() != TYPE_UNKNOWN) {

            // Texts need both the capture level check and the contentCapture flag; element
            // collection depends only on the maskingInfo flag.
            boolean isCaptureAllowed = isCaptureAllowed(interaction, eventType)
                    && featureFlags.isEnabled(Feature.contentCapture),
                elementsAllowed = featureFlags.isEnabled(Feature.maskingInfo);

            View screenView = interaction.getTargetView();
            if (screenView != null && (isCaptureAllowed || elementsAllowed)) {

                // When the screen has changed, the interaction's screen and meta are replaced so
                // the visibility rules used during traversal match the current screen.
                ScreenTracker.ScreenNamesState screen = viewportProvider.getScreenNamesState();
                if (!interaction.getScreen().equals(screen)) {
                    interaction.setScreen(screen);
                    interaction.setMeta(maskingRules.getViewEntry(screen));
                }

                DisplayMetrics dm = screenView.getResources().getDisplayMetrics();
                // The viewport is the full display size; views outside it count as not visible.
                Rect viewportRect = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
                if (CollectionUtils.isNullOrEmpty(interaction.getRects()) && !interaction.isResolved()) {
                    // no rects are known yet and the interaction is not resolved, collect the page regions
                    interaction.setRects(CollectionUtils.mapNonNull(masker.collectRegionsForPage(interaction.getMeta(),
                            screenView, sessionInfo.getTopElement().isEnabled(), sessionInfo.getTopElement().hashCode()),
                            SnapshotProcessor.PLAIN_RECTS));
                }

                // The collector reads the interaction's rects and meta while visiting, so both
                // must be set before this point.
                ElementCollector elements = new ElementCollector(viewportRect, isCaptureAllowed, elementsAllowed,
                        interaction, config, maxElementLength, maxViewLength);

                // The traversal calls the collector's visit for each node and follows its
                // Continue, IgnoreChildren or Stop answer.
                viewCapturer.traverse(screenView, elements);

                // collected texts are added to the interaction as extras
                Collection<TextInfo> texts = elements.getTexts();

                interaction.addExtras(texts);
                fireCustomEvents(interaction, texts);
                if (elementsAllowed) {
                    // Touches are replaced only when masking info is enabled; otherwise any
                    // existing touches are left as they are.
                    interaction.setTouches(elements.getElements());
                }
                // The interaction is marked synced only when at least one text was collected.
                if (!CollectionUtils.isNullOrEmpty(texts)) {
                    interaction.markSynced();
                }
            }
        }
        // Returns Processed even when every gate above failed and nothing was collected.
        return ProcessResult.Processed;
    }

    /** Fires each configured content event whose trigger rule one of the texts matches, with that text as its value. */
    public final void fireCustomEvents(EventInfo interaction, Collection<TextInfo> texts) {
        // Each event fires at most once, for the first matching text in collection order, because
        // of the break.
        for (RepositoryEvent event : customEvents.getEvents("content")) {
            for (TextInfo text : texts) {
                if (event.matches(text.getText())) {
                    customEvents.handleEvent(event, interaction, text.getText());
                    break;
                }
            }
        }
    }

    /**
     * Matching ignores case, and any unrecognised or null value falls back to TYPE_SEGMENTS, so
     * the result is always between 1 and 4.
     */
    public static int captureTypeOf(String captureOn) {
        if (screensKey.equalsIgnoreCase(captureOn)) {
            return TYPE_SCREENS;
        }
        if (segmentsKey.equalsIgnoreCase(captureOn)) {
            return TYPE_SEGMENTS;
        }
        if (gesturesKey.equalsIgnoreCase(captureOn)) {
            return TYPE_GESTURES;
        }
        if (motionGesturesKey.equalsIgnoreCase(captureOn)) {
            return TYPE_MOTION_GESTURES;
        }
        return TYPE_SEGMENTS;
    }

    @Override
    public void load(ConfigNode config) {
        ConfigNode contentCaptureConfig = config.subConfig("contentCapture");
        captureOn = captureTypeOf(contentCaptureConfig.getOrDefault("captureOn", segmentsKey));
        maxViewLength = contentCaptureConfig.getOrDefault("maxViewLength", Integer.valueOf(10000)).intValue();
        maxElementLength = contentCaptureConfig.getOrDefault("maxElementLength", Integer.valueOf(1000)).intValue();
        // Selector settings are built from the whole configuration, not the contentCapture
        // sub-node.
        this.config = SelectorBuilderSettings.fromSettings(config);
    }

    public final boolean isCaptureAllowed(EventInfo interaction, EventType eventType) {
        ActionType action = interaction.getActionType();
        // A mapped action type wins over the event type; for example, a Swipe during a Fragment
        // event gets level 4, not 2.
        Integer captureType = action != null && gestureLevels.containsKey(action) ?
                gestureLevels.get(action) :
                screenEventLevels.containsKey(eventType) ? screenEventLevels.get(eventType) : null;

        // Unmapped combinations become TYPE_UNKNOWN (5), which no captureOn from captureTypeOf (at
        // most 4) admits.
        if (captureType == null) {
            captureType = TYPE_UNKNOWN;
        }

        return captureOn >= captureType;
    }

    public int getCaptureOn() {
        return captureOn;
    }

    /**
     * Collects the visible texts and, when enabled, the maskable views met during the traversal.
     */
    public static class ElementCollector extends ViewNodeAdapter {
        public final EventInfo interaction;
        public final SelectorBuilderSettings config;
        /**
         * Insertion order is kept, and fireCustomEvents sees texts in that order; the set drops
         * texts equal to ones already added.
         */
        public final Set<TextInfo> texts = new LinkedHashSet<>();
        public final List<MaskingInfo> elements = new ArrayList<>();
        public final TraversalOptions traversalState;
        /**
         * Running total of the lengths of the texts accepted so far.
         */
        public int textLength = 0;
        public final int maxViewLength;
        public final int maxElementLength;
        public final boolean collectElements;
        public final boolean collectText;

        public final Rect visibleRect;

        public ElementCollector(Rect visibleRect, boolean collectTexts, boolean collectElements, EventInfo interaction,
                         SelectorBuilderSettings config, int maxElementLength, int maxViewLength) {
            this.visibleRect = visibleRect;
            this.interaction = interaction;
            this.config = config;
            this.maxElementLength = maxElementLength;
            this.maxViewLength = maxViewLength;
            TraversalOptions.TraversalOptionsBuilder builder = TraversalOptions.TraversalOptionsBuilder.create();
            // Collecting elements switches the traversal to primaryOnly.
            if (collectElements) {
                builder.primaryOnly();
            }
            this.traversalState = builder.build();
            collectText = collectTexts;
            this.collectElements = collectElements;
        }

        public final boolean fitsLimits(CharSequence text) {
            // With limits 1000 and 10000 and textLength 9500, a 600-character text passes the
            // first test but fails the second (10100 > 10000), while a 400-character text passes
            // both.
            return text.length() <= maxElementLength && text.length() + textLength <= maxViewLength;
        }

        @Override
        public TraversalResult visit(String viewRef, String viewClass, View v) {
            TraversalResult isVisible = TraversalResult.Continue;
            // Null, invisible or gone views are skipped along with their whole subtree.
            if (v == null || v.getVisibility() != View.VISIBLE) {
                return TraversalResult.IgnoreChildren;
            }
            final boolean isVisibleInScreen = ViewUtils.isVisibleInScreen(v, visibleRect);

            // Maskable views are recorded before the sensitivity check, so sensitive or masked
            // views still appear in elements even though their content is skipped.
            if (collectElements && isMaskableView(v) && isVisibleInScreen) {
                elements.add(new MaskingInfo(v, viewRef, viewClass));
            }

            final VisibilityFlags flags = interaction.getMeta().getVisibilityFlags(v, viewRef, true);
            // Off-screen, sensitive, encrypted or masked views stop the descent, so none of their
            // children's texts are collected.
            if (!isVisibleInScreen || flags.isSensitive() || flags.shouldEncrypt() ||
                    ViewUtils.isViewContainedInRects(v, interaction.getRects())) {
                return TraversalResult.IgnoreChildren;
            }

            // Any TextView subclass, such as a button or edit field, has its text read here.
            if (v instanceof TextView) {
                final CharSequence text = ((TextView) v).getText();

                if (collectText) {
                    if (!TextUtils.isEmpty(text) && fitsLimits(text)) {
                        if (texts.add(new TextInfo(text.toString()))) { // only new texts add to count
                            textLength += text.length();
                        }
                    }
                    // Because fitsLimits never lets the total pass maxViewLength, this fires when
                    // it lands exactly on it; for example, 9990 plus a 10-character text gives
                    // 10000 and ends the traversal.
                    if (textLength >= maxViewLength) {
                        isVisible = TraversalResult.Stop;
                    }
                }
            }
            return isVisible;
        }

        @Override
        public SelectorBuilderSettings getAttributeConfig() {
            return config;
        }

        @Override
        public TraversalOptions getOptions() {
            return traversalState;
        }

        public List<MaskingInfo> getElements() {
            return elements;
        }

        public final Collection<TextInfo> getTexts() {
            return texts;
        }

        public final boolean isMaskableView(View v) {
            // The instanceof checks also match subclasses of these widget types.
            return v instanceof TextView ||
                    v instanceof ImageView ||
                    v instanceof WebView ||
                    v instanceof AbsSeekBar;
        }
    }

    @Override
    public Collection<Integer> getRatios() {
        // Reports the default ratio set from ConfigNode.
        return ConfigNode.DEFAULT_RATIOS;
    }
}
