/*
 * Builds the ViewInfo record attached as context to touch, view and dialog events, returning
 * Discard when none can be built. For touch and view events, buildViewInfo refreshes the event's
 * screen, meta rules and rects, then walks the view with SelectorVisitor to get selector paths. It
 * asks the visibility tracker for flags keyed by the selected path, then uses those flags, the
 * event rects and password input types to redact or encrypt. Dialog events instead gather title
 * and message with DialogTextVisitor, and fail with an exception when the dialog has neither text
 * nor a clickable view.
 */
package com.soltefen.mobile.masking;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.session.ValueSink;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.errors.EventProcessingException;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.screen.ScreenTracker.ScreenNamesState;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.viewtree.TraversalFactory;
import com.soltefen.mobile.viewtree.TraversalFactory.PredicateTraversal;
import com.soltefen.mobile.viewtree.ViewInfo;
import com.soltefen.mobile.viewtree.ViewInfo.ViewInfoBuilder;
import com.soltefen.mobile.viewtree.ViewTraversal;
import com.soltefen.mobile.viewtree.ViewTraversal.AbstractViewVisitor;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalOptions;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalOptions.TraversalOptionsBuilder;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;
import com.soltefen.mobile.viewtree.ViewTraversal.ViewNodeAdapter;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.view.PluginViewInterface;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.agent.ViewMasker;
import com.soltefen.mobile.agent.ViewVisibilityTracker;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * This class is responsible for creating ViewInfo structures.
 */
public class ViewInfoProcessor extends EventProcessor {

    public static final String NAME = "s0";
    public static final Logger LOGGER = LogFactory.getLogger(ViewInfoProcessor.class);
    /**
     * Lets getParentDescription check the parent plus up to three further ancestors.
     */
    public static final int MAX_PARENT_DEPTH = 3;
    /**
     * extractText never visits children of a view at depth 5, counted from the view passed with
     * depth 0.
     */
    public static final int MAX_CHILD_DEPTH = 5;

    public final ViewVisibilityTracker visibilityResolver;
    public final CustomViewTagger customViewTagger;
    public final ViewTraversal<View> selectorTraverser;
    public final ViewTraversal<View> dialogTraverser;
    public final ActivityTracker sessionInfo;
    public final boolean sensitiveHardeningAnalytics;
    public final ValueSink analytics;
    public final ScreenTracker screenTracker;
    public final MaskedViewScanner idGenerator;
    /**
     * Set from resolveParentFallbackForDialog and read by extractTitleAndMessage.
     */
    public final boolean fallbackToParent;
    /**
     * Set from resolveParentFallback and read through isParentFallback by resolveDescription.
     */
    public final boolean parentFallback;

    /**
     * Collaborators are fetched from the service locator by numeric key and cast, so each key must
     * map to the cast type. Note the flag mapping: resolveParentFallback becomes parentFallback
     * and resolveParentFallbackForDialog becomes fallbackToParent.
     */
    public ViewInfoProcessor(ServiceLocator serviceLocator, ViewTraversal<View> selectorFactory, ViewTraversal<View> dialogTraverser,
                             MaskedViewScanner idGenerator, boolean resolveParentFallback, boolean resolveParentFallbackForDialog) {
        visibilityResolver = (ViewVisibilityTracker) serviceLocator.getService(7);
        this.selectorTraverser = selectorFactory;
        this.dialogTraverser = dialogTraverser;
        context = serviceLocator;
        customViewTagger = (CustomViewTagger) serviceLocator.getService(16);
        analytics = (ValueSink) serviceLocator.getService(32);
        ServiceSettings configStore = (ServiceSettings) serviceLocator.getService(3);
        // A missing setting reads as false; when true, every ViewInfo built here is marked
        // mask-sensitive.
        sensitiveHardeningAnalytics = configStore.getValueOrDefault("sensitiveDataHardeningAnalytics", Boolean.FALSE).booleanValue();
        screenTracker = (ScreenTracker) serviceLocator.getService(28);
        sessionInfo = (ActivityTracker) serviceLocator.getService(2);
        this.idGenerator = idGenerator;
        fallbackToParent = resolveParentFallbackForDialog;
        parentFallback = resolveParentFallback;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Extracts title and message texts from visual components of an alert dialog.
     * An alert dialog consists of 0 or more title components and 0 or more message components which we need to extract.
     *
     * @param dialogVisitor - Visitor class which determines which view elements are relevant.
     * @param eventInfo     - Information in the EventInfo object of the event, should contain target view (plus more basic info)
     * @return - a Pair object containing text of title at the First position and text of the message at the Second position
     * Either of these can be null, if there was no candidate text found
     */
    public final Pair<String, String> extractTitleAndMessage(DialogTextVisitor dialogVisitor, EventInfo eventInfo) {
        View view = eventInfo.getTargetView();
        dialogTraverser.traverse(view, dialogVisitor);
        String title = dialogVisitor.getTitle();
        String message = dialogVisitor.getMessage();
        // The second pass reuses the same visitor, so texts, title and the sensitive mark from the
        // first pass remain and combine with what the event's view yields.
        if (fallbackToParent && title == null && message == null) {
            view = eventInfo.getView();
            dialogTraverser.traverse(view, dialogVisitor);
            title = dialogVisitor.getTitle();
            message = dialogVisitor.getMessage();
        }
        return new Pair<>(title, message);
    }

    /**
     * Creates a new ViewInfo object and derives various properties from the view given
     *
     * @param view  - View instance for which properties should be extracted to ViewInfo object
     * @param e     - EventInfo object of the event, relevant properties are combined with the view's properties
     * @param touch - whether this ViewInfo is created for a touch event or not
     * @return new ViewInfo instance corresponding to the view
     */
    public ViewInfo buildViewInfo(View view, EventInfo e, boolean touch) {
        if (view == null) {
            LOGGER.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
        // Must run first, because the refreshed meta rules feed the selector visitor and the
        // refreshed rects feed maskText below.
        updateScreenState(e);
        ViewInfoBuilder viewInfo = ViewInfo.builder();
        CharSequence desc = resolveDescription(view);
        String resourceId = ViewUtils.getViewIDName(view);
        SelectorVisitor selectorVisitor = new SelectorVisitor(touch, e.getMeta(), context);

        selectorTraverser.traverse(view, selectorVisitor);

        String selector = selectorVisitor.getPrimaryText();
        String id = selectorVisitor.getSelectedText();
        String viewId = selectorVisitor.getConfiguredText();
        boolean unmaskedFound = SelectorVisitor.hasUnmaskedView(selectorVisitor);
        // If the selector is empty for a touch view, we attempt to get a non-preferred selector
        if (touch && TextUtils.isEmpty(selector)) {
            // The retry visitor has no clickable preference, so it never resets and pushes every
            // visited view; all four results, including unmaskedFound, are replaced.
            selectorVisitor = new SelectorVisitor(false, e.getMeta(), context);
            // Try to use non preferred selectors
            selectorTraverser.traverse(view, selectorVisitor);
            selector = selectorVisitor.getPrimaryText();
            id = selectorVisitor.getSelectedText();
            viewId = selectorVisitor.getConfiguredText();
            unmaskedFound = SelectorVisitor.hasUnmaskedView(selectorVisitor);
        }
        // Flags are keyed by the selected path, which is the fallback path on the preferred touch
        // pass and the primary path otherwise; missing flags end with null, which process turns
        // into Discard.
        Pair<WeakReference<View>, VisibilityFlags> pair = visibilityResolver.findVisibility(view, e.getMeta(), id);
        VisibilityFlags visibilityFlags = null;
        if (pair != null) {
            visibilityFlags = pair.second;
        }
        if (visibilityFlags == null) {
            LOGGER.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }
        if (touch && visibilityFlags.isSensitive()) {
            // pair.first is a weak reference, so get may return null; applyTouchSensitivity then
            // sets the point to (-2, -2).
            applyTouchSensitivity(pair.first.get(), visibilityFlags, e);
        }
        // Redact sensitive views and views inside the event's rects, unless explicitly unmasked while only sensitive by default
        boolean maskText = visibilityFlags.isSensitive() || ViewUtils.isViewContainedInRects(view, e.getRects());
        // Example: with unmaskedFound true, a view sensitive by default gets maskText true but
        // redact false, while a sensitive view whose flags are not sensitive by default stays
        // redacted.
        boolean redact = maskText && !(unmaskedFound && visibilityFlags.isSensitiveByDefault());
        boolean encrypt = visibilityFlags.shouldEncrypt();
        viewInfo.setViewClass(view.getClass())
                .setHint(desc)
                .setViewHash(view.hashCode())
                .setResourceName(getViewTag(view))
                .setId(resourceId)
                .setSelector(selector)
                .setViewId(viewId)
                .setVisibleBounds(ViewUtils.getVisibleBounds(view))
                .setMaskSensitive(visibilityFlags.isOmitAnalytics() || sensitiveHardeningAnalytics);
        if (view instanceof PluginViewInterface) {
            viewInfo.setTestTag(((PluginViewInterface) view).getPluginViewName());
        }

        CharSequence text = null;
        CharSequence hint = null;

        if (view instanceof TextView) {
            LOGGER.log('d', "View is a TextView");
            text = ((TextView) view).getText();
            hint = ((TextView) view).getHint();
            int inputType = ((TextView) view).getInputType();
            // Password input overrides the decision above: redact ends true when it already was or
            // when the input type carries all bits of either password variation.
            if (!redact && (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD
                    && (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                redact = false;
            } else {
                redact = true;
            }
            viewInfo.setText(text)
                    .setDesc(hint);
        }
        if (view instanceof ProgressBar) {
            try {
                // The progress value is stored through setDepth; an exception is logged and leaves
                // the field unset.
                viewInfo.setDepth(((ProgressBar) view).getProgress());
            } catch (Exception ex) {
                LOGGER.log('e', "Exception when trying to extract progress from progress bar %s", ex, view);
            }
        }
        // Encryption takes precedence, so an encrypted view is labelled with its group and never
        // also marked redacted.
        if (encrypt) {
            viewInfo.markFocusable().setLabel(visibilityFlags.getGroup());
        } else if (redact) {
            viewInfo.markRedacted();
        }
        if (view instanceof CompoundButton) {
            LOGGER.log('d', "view is CompoundButton");
            viewInfo.setSensitive(((CompoundButton) view).isChecked());
        }
        // Text and hint stay null for non-TextViews, so any ViewGroup reaches this call and gets a
        // descendant text as its tag.
        if (TextUtils.isEmpty(hint) && TextUtils.isEmpty(text) && view instanceof ViewGroup) {
            viewInfo.setTag(extractText(e.getMeta(), view, 0));
        }
        return viewInfo.build();
    }

    @Override
    public ProcessResult process(EventInfo event, EventType type) throws EventProcessingException {
        ViewInfo info;
        // Touch and View events build from the host view, Dialog events from the dialog texts;
        // other types return Processed without context.
        switch (type) {
            case Touch:
                info = createTouchInfo(event);
                break;
            case View:
                info = createViewInfo(event);
                break;
            case Dialog:
                info = createDialogInfo(event);
                break;
            default:
                LOGGER.log('d', "ViewInfo should not be created for trigger methods %s", type);
                return ProcessResult.Processed;
        }
        // Null comes from a missing view, missing visibility flags or a non-alert dialog;
        // createDialogInfo may also throw, which propagates to the caller.
        if (info == null) {
            return ProcessResult.Discard;
        }
        event.setContext(info);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.log('i', info.toString());
        }
        return ProcessResult.Processed;
    }

    public final DialogTextVisitor createDialogVisitor(SensitiveScreenRules sensitivityResolver) {
        return new DialogTextVisitor(sensitivityResolver);
    }

    /**
     * Falls back to ancestors only when the view's own description is empty and parent fallback is
     * on; the result can still be null or empty.
     */
    public final CharSequence resolveDescription(View view) {
        CharSequence desc;
        if (TextUtils.isEmpty(view.getContentDescription()) && isParentFallback()) {
            desc = getParentDescription(view, 0);
        } else {
            desc = view.getContentDescription();
        }
        return desc;
    }

    /**
     * Climbs recursively while descriptions are empty. From depth 0 it checks the parent, then up
     * to three more ancestors, returning the last one's description even if empty. A parent that
     * is not a ViewGroup ends the climb with null.
     */
    public final CharSequence getParentDescription(View view, int depth) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {

            ViewGroup grandpa = (ViewGroup) parent;
            if (TextUtils.isEmpty(grandpa.getContentDescription())) {
                if (depth < MAX_PARENT_DEPTH) {
                    return getParentDescription(grandpa, depth + 1);
                }
            }
            return grandpa.getContentDescription();
        }
        return null;
    }

    /**
     * Recursively go over the contained views in this view group
     * and return the text found, preferring longer candidates
     *
     * @param sensitiveScreenRules - rules used to skip sensitive views
     * @param view                 - view
     * @param depth                - current recursion depth
     * @return the text found, or null
     */
    public final String extractText(SensitiveScreenRules sensitiveScreenRules, View view, int depth) {
        // A sensitive view yields null, and its children are not examined.
        VisibilityFlags visibilityFlags = sensitiveScreenRules.getVisibilityFlags(view, null, false);
        if (visibilityFlags.isSensitive()) {
            return null;
        }
        String text = getTextOrHint(view);
        if (TextUtils.isEmpty(text) && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned in order; a longer child text replaces the current one, and
            // scanning stops once the text reaches 4 characters. Example: children "OK" then
            // "Cancel" keep "OK" at length 2, then "Cancel" replaces it and is returned at length
            // 6.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (depth >= MAX_CHILD_DEPTH) {
                    return text;
                }
                String childText = extractText(sensitiveScreenRules, child, depth + 1);
                if (TextUtils.isEmpty(text) || (!TextUtils.isEmpty(childText) && childText.length() > text.length())) {
                    text = childText;
                }
                if (!TextUtils.isEmpty(text) && text.length() >= 4) {
                    return text;
                }
            }
        }
        return text;
    }

    /**
     * Rewrites the event's touch point: CENTER moves it to the view's center, NONE sets
     * EventInfo.DEFAULT_POINT, and any other touch state returns without setting a point. Null
     * flags or view give (-2, -2).
     */
    public void applyTouchSensitivity(View view, VisibilityFlags visibilityFlags, EventInfo eventInfo) {
        Point coordinates = EventInfo.DEFAULT_POINT;
        if (visibilityFlags == null || view == null) {
            LOGGER.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", visibilityFlags, view);
            coordinates = new Point(-2, -2);
        } else {
            switch (visibilityFlags.getTouchState()) {
                case CENTER:
                    coordinates = ViewUtils.getViewCenter(view);
                    break;
                case NONE:
                    break;
                default:
                    return;
            }

        }
        eventInfo.setPoint(coordinates);
    }

    public final ViewInfo createDialogInfo(EventInfo event) throws EventProcessingException {
        // Non-alert actions return null, which process turns into Discard.
        if (event.getActionType() != ActionType.Alert) return null;
        updateScreenState(event);
        DialogTextVisitor visitor = createDialogVisitor(event.getMeta());
        View view = event.getTargetView();
        Pair<String, String> titleAndMessage = extractTitleAndMessage(visitor, event);
        ViewInfoBuilder builder = ViewInfo.builder();
        String title = titleAndMessage.first;
        String message = titleAndMessage.second;
        // With neither title nor message, the dialog is kept only if a clickable view exists under
        // the target view or, failing that, under the event's view; its ViewInfo then carries null
        // text and hint. Otherwise a discard note goes to analytics, when present, and the
        // exception is thrown.
        if (message == null && title == null) {
            PredicateTraversal traversal = TraversalFactory.getViewFactory().filtered(new Predicate<View>() {
                @Override
                public boolean test(View t) {
                    return ViewUtils.isClickable(t);
                }
            });

            dialogTraverser.traverse(view, traversal);

            if (traversal.isMatched() == false && event.getView() != null) {
                dialogTraverser.traverse(event.getView(), traversal);
            }
            if (traversal.isMatched() == false) {
                if (analytics != null) {
                    analytics.write("DISCARD_EVENT", String.format("Discard dialog event [screen: %s] as dialog does not contain title or message", event.getScreen()));
                }
                LOGGER.log('e', "Could not extract title or message for alert dialog, no unerlying ui components found");
                throw new EventProcessingException("Dialog with no title or message");
            }
        }
        if (event.getView() instanceof PluginViewInterface) {
            builder.setTestTag(((PluginViewInterface) event.getView()).getPluginViewName());
        }
        // The title goes into text and the message into hint, under the Dialog class.
        builder.setViewClass(Dialog.class)
                .setText(title)
                .setHint(message);
        return builder.build();
    }

    /**
     * Without a CustomViewTagger service the resource name stays null.
     */
    public final String getViewTag(View view) {
        if (customViewTagger != null) {
            return customViewTagger.getTag(view);
        }
        return null;
    }

    /**
     * Prefers text over hint; empty values count as absent, and non-TextViews give null.
     */
    public final String getTextOrHint(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (!TextUtils.isEmpty(tv.getText())) {
                return tv.getText().toString();
            }
            if (!TextUtils.isEmpty(tv.getHint())) {
                return tv.getHint().toString();
            }
        }
        return null;
    }

    public final ViewInfo createTouchInfo(EventInfo event) {
        View view = event.getHostView();
        if (view == null) return null;
        return buildViewInfo(view, event, true);
    }

    /**
     * Same as createTouchInfo without touch handling: no clickable preference, no retry and no
     * touch point rewrite.
     */
    public final ViewInfo createViewInfo(EventInfo event) {
        if (event.getHostView() == null) return null;
        return buildViewInfo(event.getHostView(), event, false);
    }

    /**
     * A changed screen state replaces both the event's screen and its meta rules. Rects are filled
     * only when the event has none and is unresolved, from the regions idGenerator collects for
     * the target view and top element, mapped through SnapshotProcessor.PLAIN_RECTS with null
     * results dropped.
     */
    public final void updateScreenState(EventInfo eventInfo) {
        ScreenNamesState currentScreenState = screenTracker.getScreenNamesState();
        if (!eventInfo.getScreen().equals(currentScreenState)) {
            eventInfo.setScreen(currentScreenState);
            eventInfo.setMeta(visibilityResolver.getViewEntry(currentScreenState));
        }
        if (CollectionUtils.isNullOrEmpty(eventInfo.getRects()) && !eventInfo.isResolved()) {
            eventInfo.addRects(CollectionUtils.mapNonNull(idGenerator.collectRegionsForPage(eventInfo.getMeta(), eventInfo.getTargetView(),
                    sessionInfo.getTopElement().isEnabled(), sessionInfo.getTopElement().hashCode()), SnapshotProcessor.PLAIN_RECTS));
        }
    }

    public boolean isParentFallback() {
        return parentFallback;
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Collects selector paths as the traversal visits views and records whether any visited view
     * is explicitly unmasked. With preferClickable, the primary and configured paths are reset
     * once, at the first clickable view, while the fallback path is never reset.
     */
    public static class SelectorVisitor extends AbstractViewVisitor {

        public final ViewPathBuilder<View> primarySelector;
        public final ViewPathBuilder<View> configuredSelector;
        public ViewPathBuilder<View> fallbackSelector;
        public final boolean preferClickable;
        public final SensitiveScreenRules flagResolver;
        public boolean clickableFound = false;
        public boolean unmaskedFound = false;

        public SelectorVisitor(boolean preferClickable, SensitiveScreenRules flagResolver, ServiceLocator context) {
            super();
            this.preferClickable = preferClickable;
            this.flagResolver = flagResolver;
            // Primary and fallback paths use id and class name with no length limit; the
            // configured path follows the settings from the service locator.
            this.primarySelector = ViewPathBuilder.create(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
            if (preferClickable) {
                this.fallbackSelector = ViewPathBuilder.create(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
            }
            this.configuredSelector = ViewPathBuilder.create(SelectorBuilderSettings.fromSettings((ConfigNode) context.getService(11)));
        }

        public static boolean hasUnmaskedView(SelectorVisitor selectorVisitor) {
            return selectorVisitor.unmaskedFound;
        }

        @Override
        public TraversalResult visitView(View view) {

            ViewParent parent = view.getParent();
            // Stops at a view without a ViewGroup parent or that is its own parent; such a view is
            // pushed to no path.
            if (parent == null || !(parent instanceof ViewGroup) || view == parent) {
                ViewInfoProcessor.getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return TraversalResult.Stop;
            }

            // Check if the current view is clickable
            boolean isClickable = ViewUtils.isClickable(view);
            // clickableFound limits the reset to once per visitor.
            if (!clickableFound && preferClickable && isClickable) {
                // If we encounter a clickable parent, we reset the selector
                clickableFound = true;
                primarySelector.reset();
                configuredSelector.reset();
            }
            // check if the current view is explicitly unmasked
            VisibilityFlags flags = flagResolver.getVisibilityFlags(view, null, false);
            if (flags.isUnmasked()) {
                unmaskedFound = true;
            }


            // Each view that passes the parent check is pushed to every active builder.
            primarySelector.pushNode(view);
            configuredSelector.pushNode(view);
            if (fallbackSelector != null) {
                fallbackSelector.pushNode(view);
            }
            return TraversalResult.Continue;
        }

        /**
         * Retrieves the path for the selected element.
         * Depends on whether the preferClickable was set.
         */
        public String getSelectedText() {
            return fallbackSelector != null ? fallbackSelector.getPath() : primarySelector.getPath();
        }

        public String getPrimaryText() {
            return primarySelector.getPath();
        }

        public String getConfiguredText() {
            return configuredSelector.getPath();
        }
    }

    /**
     * Collects dialog texts during traversal. A view whose class is simply named DialogTitle
     * supplies the title, and other visible non-empty texts are keyed by their on-screen y
     * coordinate. Example: texts at y 100 and 200 with no DialogTitle give the y 100 text as title
     * and the y 200 text as message; a third text would leave the message null.
     */
    public static class DialogTextVisitor extends ViewNodeAdapter {

        public static final int VISITOR_VERSION = 1;

        public CharSequence dialogTitle;

        /**
         * Keyed by y, so two texts on the same row keep only the one visited last.
         */
        public final NavigableMap<Integer, CharSequence> textsByY = new TreeMap<>();

        public boolean sensitiveSeen = false;
        public final boolean maskOutput;

        public final SensitiveScreenRules sensitivityResolver;

        public DialogTextVisitor(SensitiveScreenRules sensitivityResolver) {
            super();
            this.sensitivityResolver = sensitivityResolver;
            // Attribute or text rules make getOptions request a primary-only traversal.
            maskOutput = sensitivityResolver.hasAttributeRules() || sensitivityResolver.hasTextRules();
        }

        @Override
        public TraversalResult visit(String name, String id, View view) {
            boolean visible = view.getVisibility() == View.VISIBLE;
            VisibilityFlags t = sensitivityResolver.resolveFlags(
                    ViewMasker.buildViewRule(view, name, ViewMasker.TRAVERSAL_FLAGS, true),
                    view.getClass()
            );
            boolean sensitive = t.isSensitive();
            boolean clickable = view instanceof Button;
            // Sensitive, invisible and Button views are skipped with their children; only a
            // sensitive skip sets sensitiveSeen, which later masks an empty title.
            if (sensitive || !visible || clickable) {
                ViewInfoProcessor.getLogger().log('d', "DialogViewVisitor: skipping view %s", view);
                if (sensitive) {
                    sensitiveSeen = true;
                }
                return TraversalResult.IgnoreChildren;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (view.getClass().getSimpleName().equals("DialogTitle")) {
                    // A DialogTitle view sets the title even to empty text, replacing any earlier
                    // one.
                    dialogTitle = text;
                } else if (!TextUtils.isEmpty(text)) {
                    int[] location = new int[2];
                    ViewUtils.getLocationOnScreen(view, location);
                    textsByY.put(location[1], text);
                }
            }
            return TraversalResult.Continue;
        }


        @Override
        public SelectorBuilderSettings getAttributeConfig() {
            return null;
        }

        @Override
        public TraversalOptions getOptions() {
            TraversalOptionsBuilder builder = TraversalOptionsBuilder.create();
            if (maskOutput) {
                builder.primaryOnly();
            }
            return builder.build();
        }

        /**
         * Finds the message in the DialogTextVisitor
         *
         * @return message or null
         */
        public String getMessage() {
            resolveText();
            // A message exists only when exactly one text remains after resolveText may have taken
            // the top-most as title.
            if (textsByY.size() == 1) {
                return textsByY.firstEntry().getValue().toString();
            }
            return null;
        }

        /**
         * Tries to find title string in DialogTextVisitor model if exists
         *
         * @return Dialog's Title or null
         */
        public String getTitle() {
            resolveText();
            return TextUtils.isEmpty(dialogTitle) ? null : dialogTitle.toString();
        }

        /**
         * Repeated calls without new visits change nothing, so getTitle and getMessage give the
         * same results in either order.
         */
        public final void resolveText() {
            if (dialogTitle == null && !textsByY.isEmpty()) {
                dialogTitle = textsByY.pollFirstEntry().getValue();
            }
            if (TextUtils.isEmpty(dialogTitle) && sensitiveSeen) {
                dialogTitle = MASK_TEXT;
            }
        }
    }

    public static final String MASK_TEXT = "*****";
}
