/*
 * Keeps a map from screen name to SensitiveScreenRules and answers which views on a screen must be
 * masked. load reads the sensitiveData/android config: the default entry's level is set, then
 * applyGlobalConfig stores a global entry and applyScreens replaces one entry per configured
 * screen. For a given activity, fragments and screen name, resolveScreenRules fetches the matching
 * entries and folds them with ScreenRuleMerger. findVisibility uses the resolved rules on a single
 * view and falls back to walking its subtree with MaskingVisitor. setVisibilityFlags and
 * updateVisibility add per-view rules at runtime through applyFlags.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.GlassboxDisplayable;
import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.VisibilityFlagsFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ViewPathBuilder;
import com.soltefen.mobile.screen.ScreenTracker.ScreenNamesState;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.DisplayNames;
import com.soltefen.mobile.util.MaskingConfig;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewtree.ViewTraversal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewMasker implements ViewVisibilityTracker, FeatureSource {

    /**
     * Keys read from the configuration maps and nodes by load, applyScreens, applyGlobalConfig and
     * parseViewRule.
     */
    public static final String MASK_VIEWS_KEY = "mask_views";
    public static final String ENCRYPT_VIEWS_KEY = "encrypt_views";
    public static final String MASK_STRATEGY_KEY = "mask_strategy";
    public static final String ID_KEY = "id";
    public static final String GROUP_KEY = "group";
    public static final String ACC_LABEL_KEY = "accLabel";
    public static final String SELECTOR_KEY = "selector";
    public static final String CLASS_NAME_KEY = "className";
    public static final String TAG_KEY = "tag";
    public static final String PATH_KEY = "path";
    public static final String RULES_KEY = "rules";
    public static final String EXCLUDE_ON_SWIPE_KEY = "excludeOnSwipe";
    public static final String OMIT_ANALYTICS_KEY = "omitAnalytics";
    public static final String TOUCH_MODE_KEY = "touchMode";
    /**
     * Upper bound on how many ContextWrapper layers screenRulesForContext unwraps.
     */
    public static final int MAX_CONTEXT_DEPTH = 10;
    /**
     * Map key of the fallback entry; ScreenRuleMerger treats any rule set with this name as not
     * mergeable.
     */
    public static final String DEFAULT_SCREEN_KEY = "defaultScreen";
    /**
     * Key under which applyGlobalConfig stores the global entry; resolveScreenRules reads it
     * directly instead of by screen name.
     */
    public static final String GLOBAL_SCREEN_KEY = "GLBX_digital_globalScreen";
    /**
     * The only name accepted in a rule's "rules" list; see builtInRuleNames.
     */
    public static final String BACKGROUND_BITMAP_RULE_KEY = "hasBackgroundBitmapDrawable";
    public static final String TEXT_KEY = "text";
    public static final String HINT_KEY = "hint";
    public static final String INPUT_TYPE_KEY = "inputType";
    public static final String TOOLTIP_TEXT_KEY = "toolTipText";
    public static final String RESOLVE_OVER_MASKING_KEY = "resolveOverMasking";
    public static final String REDUCE_OVER_MASKING_RATIO_KEY = "reduceOverMaskingRatio";
    /**
     * Density and ratio used for entries created in this class and as the fallback over-masking
     * ratio read from config.
     */
    public static final double DEFAULT_REDUCE_RATIO = 0.3;
    public static final String SENSITIVE_DATA_KEY = "sensitiveData";
    public static final String INCLUDE_VISIBLE_BOUNDS_KEY = "includeVisibleBoundsFallback";

    public static final String GLOBAL_KEY = "global";
    public static final String SCREENS_KEY = "screens";
    public static final String ANDROID_KEY = "android";
    public static final String MODE_KEY = "mode";
    public static final String NAME_KEY = "name";
    public static final String UNMASK_VIEWS_KEY = "unmask_views";
    public static final Logger LOGGER = LogFactory.getLogger(ViewMasker.class);
    /**
     * DEFAULT_FLAGS is the "not sensitive" answer of findVisibility and the starting value in
     * MaskingVisitor.
     */
    public static final VisibilityFlags DEFAULT_FLAGS = VisibilityFlagsFactory.sensitive(false).build();
    public static final VisibilityFlags PLAIN_FLAGS = VisibilityFlags.builder().build();
    public static final VisibilityFlags MASKED_FLAGS = VisibilityFlagsFactory.masked().build();
    public static final VisibilityFlags UNMASK_FLAGS = VisibilityFlagsFactory.unmasked().build();
    public static final VisibilityFlags ENCRYPT_FLAGS = VisibilityFlags.builder().encrypt().build();
    /**
     * Passed by MaskingVisitor to buildViewRule, so each visited view is described with the
     * properties these flags enable.
     */
    public static final VisibilityFlags TRAVERSAL_FLAGS = VisibilityFlagsFactory.allProperties().build();

    /**
     * Weak so the masker does not keep the context alive; applyScreens skips parsing once it has
     * been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Keyed by names passed through DisplayNames.stripPackageName. The default entry put here by
     * the constructor is never removed, which getDefaultMode and screenRulesForView depend on.
     */
    public final Map<String, SensitiveScreenRules> screenRules;
    public final ViewTraversal<View> viewWalker;
    public final ScreenRuleMerger rulesMerger;
    public final MaskingConfig sensitiveParser;
    /**
     * Set on every load call, even when the android section is empty, and returned by isEnabled.
     */
    public boolean includeVisibleBoundsFallback = false;

    /**
     * parseViewRule drops a rule's whole "rules" list unless every name in it is in this set.
     */
    public final Set<String> builtInRuleNames;

    /**
     * Seeds the default entry with level 2; load later overwrites that level with the configured
     * default mode.
     */
    public ViewMasker(Context context,
                      ViewTraversal<View> viewWalker) {
        contextRef = new WeakReference<>(context);
        screenRules = new HashMap<>();
        screenRules.put(DEFAULT_SCREEN_KEY,
                new SensitiveScreenRules(DEFAULT_SCREEN_KEY, 2,
                        null, null, null, false, 0, false, DEFAULT_REDUCE_RATIO));
        this.viewWalker = viewWalker;
        rulesMerger = new ScreenRuleMerger();
        sensitiveParser = MaskingConfig.getInstance();
        builtInRuleNames = new HashSet<>();
        Collections.addAll(builtInRuleNames, BACKGROUND_BITMAP_RULE_KEY);
    }

    /**
     * Thin wrapper with manualUnmask false; the fourth argument controls whether the view's id
     * name is resolved.
     */
    public static MaskViewProperty buildViewRule(View view, String selector, VisibilityFlags flags, boolean asScreenRule) {
        return buildViewRuleDetailed(view, selector, flags, asScreenRule, false);
    }

    /**
     * Takes a snapshot of a view as a MaskViewProperty. Each text-like field is filled only when
     * the matching flags ask for it; the numeric view id and hash code are always filled, and the
     * tag is read always but kept only when the flags are sensitive by tag.
     */
    public static MaskViewProperty buildViewRuleDetailed(View view, String selector, VisibilityFlags flags, boolean asViewIdName, boolean manualUnmask) {
        String className = null;
        String tooltipText = null;
        String textContent = null;
        String hintContent = null;
        String inputProp = null;
        String tagProp = null;
        String id = null;
        CharSequence content = null;

        // Tooltip text exists only from API 26, so older devices leave it null.
        if (flags.isSensitiveByTooltip() && Build.VERSION.SDK_INT >= 26) {
            tooltipText = ViewUtils.charSeqToString(view.getTooltipText());
        }

        // EditText is excluded, so text, hint and input type are never copied from editable
        // fields.
        if (view instanceof TextView && !(view instanceof EditText)) {
            TextView textView = (TextView) view;
            if (flags.isSensitiveByTextContent()) {
                textContent = ViewUtils.charSeqToString(textView.getText());
            }
            if (flags.isSensitiveByHintContent()) {
                hintContent = ViewUtils.charSeqToString(textView.getHint());
            }
            if (flags.isSensitiveByInputType()) {
                inputProp = ViewUtils.getInputTypeName(textView.getInputType());
            }
        }

        Object tag = view.getTag();
        if (tag != null) {
            tagProp = tag.toString();
        }

        int viewID = ViewUtils.getViewID(view);
        // The id name is looked up only when asked for and the view has an id; -1 means it has
        // none.
        if (asViewIdName && viewID != -1) {
            id = ViewUtils.getViewIDName(view);
        }

        if (flags.isSensitiveByContentDescription()) {
            content = view.getContentDescription();
        }

        if (flags.isSensitiveByClassName()) {
            className = view.getClass().getSimpleName();
        }

        // return to the default logic, when the selector is not initialized for the rule
        String rulePath = TextUtils.isEmpty(flags.getSelector()) ? ViewPathBuilder.nullToEmpty(selector) : flags.getSelector();

        // Runtime rules carry an empty path and rule set, and the view's hash code as an extra
        // identifier.
        return new MaskViewProperty(
                viewID,
                id,
                content,
                rulePath,
                Collections.EMPTY_LIST,
                Collections.EMPTY_SET,
                className,
                flags.isSensitiveByTag() ? tagProp : null,
                textContent,
                hintContent,
                inputProp,
                tooltipText,
                view.hashCode(),
                flags,
                manualUnmask
        );
    }

    /**
     * Returns null for an empty name or an unknown screen. The name goes through
     * DisplayNames.stripPackageName first, the same way keys are stored by applyScreens,
     * removeView and applyFlags.
     */
    public final SensitiveScreenRules screenRulesByName(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOGGER.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }
        return screenRules.get(DisplayNames.stripPackageName(screenName));
    }

    /**
     * Static form used by the anonymous mapper in resolveScreenRules.
     */
    public static SensitiveScreenRules screenRulesByNameFrom(ViewMasker masker, final String screenName) {
        return masker.screenRulesByName(screenName);
    }

    public static boolean hasVisibilityFlags(Pair<WeakReference<View>, VisibilityFlags> result) {
        return result != null && result.second != null;
    }

    /**
     * Level of the resolved entry, or the default level if resolution gives null.
     */
    @Override
    public int indexOfView(ScreenNamesState screenNamesState) {
        SensitiveScreenRules entry = getViewEntry(screenNamesState);
        if (entry != null) {
            return entry.getLevel();
        }
        return getDefaultMode();
    }

    /**
     * Three steps: an unmasked view answers DEFAULT_FLAGS, an explicitly sensitive view answers
     * its own flags, and otherwise the subtree under the view is walked. Example: a container with
     * no rule of its own whose child matches an explicit mask rule answers that child with the
     * child's flags.
     */
    @Override
    public Pair<WeakReference<View>, VisibilityFlags> findVisibility(View view, SensitiveScreenRules rules, String activityName) {
        VisibilityFlags flags = rules.getVisibilityFlags(view, activityName, false);
        if (flags.isUnmasked()) {
            return new Pair<>(new WeakReference<>(view), DEFAULT_FLAGS);
        }
        if (flags.isSensitive() && !flags.isSensitiveByDefault()) {
            return new Pair<>(new WeakReference<>(view), flags);
        }
        MaskingVisitor maskingVisitor = new MaskingVisitor(view, activityName, rules);
        viewWalker.traverse(view, maskingVisitor);
        return maskingVisitor.pickResult();
    }

    // Stops at the first explicitly sensitive view; a view that is only sensitive by default is kept as fallback.
    public static class MaskingVisitor extends ViewTraversal.AbstractViewVisitor {
        public final String screenName;
        public final SensitiveScreenRules screenRules;
        /**
         * Starts as the root with DEFAULT_FLAGS and is replaced only by an explicitly sensitive
         * view, which also stops the walk.
         */
        public Pair<WeakReference<View>, VisibilityFlags> sensitivePair;
        /**
         * Overwritten by every view that is sensitive only by default, so it ends up holding the
         * last such view visited.
         */
        public Pair<WeakReference<View>, VisibilityFlags> defaultPair;

        public MaskingVisitor(View root, String screenName, SensitiveScreenRules screenRules) {
            sensitivePair = new Pair<>(new WeakReference<>(root), DEFAULT_FLAGS);
            defaultPair = new Pair<>(new WeakReference<>(root), DEFAULT_FLAGS);
            this.screenName = screenName;
            this.screenRules = screenRules;
        }

        /**
         * Prefers an explicit match. If none was found this is the last default-sensitive view, or
         * the root with DEFAULT_FLAGS when neither kind was found.
         */
        public Pair<WeakReference<View>, VisibilityFlags> pickResult() {
            if (sensitivePair.second.isSensitive()) {
                return sensitivePair;
            }
            return defaultPair;
        }

        /**
         * screenName is passed as the selector argument, which becomes the rule path only when
         * TRAVERSAL_FLAGS carry no selector.
         */
        @Override
        public ViewTraversal.TraversalResult visitView(View view) {
            MaskViewProperty maskViewProperty = buildViewRule(view, screenName, TRAVERSAL_FLAGS, false);
            VisibilityFlags traversalFlags = screenRules.resolveFlags(maskViewProperty, view.getClass());
            // Unmasked views are passed over without ending the walk.
            if (traversalFlags.isUnmasked()) {
                return ViewTraversal.TraversalResult.Continue;
            }
            if (traversalFlags.isSensitive()) {
                if (traversalFlags.isSensitiveByDefault()) {
                    defaultPair = new Pair<>(new WeakReference<>(view), traversalFlags);
                    return ViewTraversal.TraversalResult.Continue;
                }
                sensitivePair = new Pair<>(new WeakReference<>(view), traversalFlags);
                return ViewTraversal.TraversalResult.Stop;
            }
            return ViewTraversal.TraversalResult.Continue;
        }
    }

    /**
     * Turns one config map into a MaskViewProperty, or null when it names no way to match a view.
     * Scalar values go through String.valueOf, so numbers become text and a key present with a
     * null value gives the string "null".
     */
    public final MaskViewProperty parseViewRule(Context context, Map<String, Object> ruleMap, boolean encrypt, VisibilityFlags overrideFlags) {
        String id = null;
        String content = null;
        String selector = null;
        List<String> path = null;
        Set<String> rules = null;
        String className = null;
        String tagProp = null;
        String textContent = null;
        String hintContent = null;
        String inputProp = null;
        String tooltipText = null;

        int viewID = -1;
        if (ruleMap.containsKey(ID_KEY)) {
            id = String.valueOf(ruleMap.get(ID_KEY));
            // viewID keeps -1, the "no id" marker checked below, unless the name resolves through
            // the context.
            viewID = ViewUtils.getViewID(context, id);
        }
        if (ruleMap.containsKey(ACC_LABEL_KEY)) {
            content = String.valueOf(ruleMap.get(ACC_LABEL_KEY));
        }
        if (ruleMap.containsKey(SELECTOR_KEY)) {
            selector = String.valueOf(ruleMap.get(SELECTOR_KEY));
        }
        if (ruleMap.containsKey(PATH_KEY)) {
            path = (List<String>) ruleMap.get(PATH_KEY);
        }
        if (ruleMap.containsKey(RULES_KEY)) {
            // One unknown name discards the whole list, e.g. ["hasBackgroundBitmapDrawable", "x"]
            // ends up null.
            rules = new HashSet<>((List<String>) ruleMap.get(RULES_KEY));
            if (!builtInRuleNames.containsAll(rules)) {
                rules = null;
            }
        }
        if (ruleMap.containsKey(CLASS_NAME_KEY)) {
            className = String.valueOf(ruleMap.get(CLASS_NAME_KEY));
        }
        if (ruleMap.containsKey(TAG_KEY)) {
            tagProp = String.valueOf(ruleMap.get(TAG_KEY));
        }
        if (ruleMap.containsKey(TEXT_KEY)) {
            textContent = String.valueOf(ruleMap.get(TEXT_KEY));
        }
        if (ruleMap.containsKey(HINT_KEY)) {
            hintContent = String.valueOf(ruleMap.get(HINT_KEY));
        }
        if (ruleMap.containsKey(INPUT_TYPE_KEY)) {
            inputProp = String.valueOf(ruleMap.get(INPUT_TYPE_KEY));
        }
        if (ruleMap.containsKey(TOOLTIP_TEXT_KEY)) {
            tooltipText = String.valueOf(ruleMap.get(TOOLTIP_TEXT_KEY));
        }

        // Starts from the caller's flags. For encrypt rules the builder is replaced by an
        // encrypting group builder, dropping those flags. A group key that is present but empty
        // keeps the original builder, and a missing one uses the "default-enc" group.
        VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlagsFactory.from(overrideFlags);
        if (encrypt) {
            String group = null;
            if (ruleMap.containsKey(GROUP_KEY)) {
                group = String.valueOf(ruleMap.get(GROUP_KEY));
                if (!TextUtils.isEmpty(group)) {
                    builder = VisibilityFlagsFactory.withGroup(group).encrypt();
                }
            } else {
                builder = (VisibilityFlagsFactory.withGroup("default-enc").encrypt());
            }
        }

        // Accepts a Boolean or a string such as "true"; any other type leaves omit false.
        if (ruleMap.containsKey(OMIT_ANALYTICS_KEY)) {
            boolean omit = false;
            Object omitObj = ruleMap.get(OMIT_ANALYTICS_KEY);
            if (omitObj instanceof Boolean) {
                omit = (boolean) omitObj;
            } else if (omitObj instanceof String) {
                omit = Boolean.parseBoolean(String.valueOf(omitObj));
            }
            if (omit) {
                builder.omitAnalytics();
            }
        }

        // The value is upper-cased so matching ignores case; an unknown name or failed parse still
        // applies TouchMode.NONE.
        if (ruleMap.containsKey(TOUCH_MODE_KEY)) {
            VisibilityFlags.TouchMode touchMode = VisibilityFlags.TouchMode.NONE;
            try {
                touchMode = VisibilityFlags.TouchMode.valueOf(String.valueOf(ruleMap.get(TOUCH_MODE_KEY)).toUpperCase());
            } catch (Throwable ignored) {

            }
            builder.touchMode(touchMode);
        }

        // A rule with no usable criterion is dropped. For example, an id that does not resolve and
        // no other key gives null here.
        if (-1 == viewID &&
                TextUtils.isEmpty(content) &&
                TextUtils.isEmpty(selector) &&
                TextUtils.isEmpty(className) &&
                TextUtils.isEmpty(tagProp) &&
                TextUtils.isEmpty(textContent) &&
                TextUtils.isEmpty(hintContent) &&
                TextUtils.isEmpty(inputProp) &&
                TextUtils.isEmpty(tooltipText) &&
                CollectionUtils.isNullOrEmpty(path) &&
                CollectionUtils.isNullOrEmpty(rules)) {
            return null;
        }

        // Config rules have no hash code and always pass true as the last argument, unlike runtime
        // rules from applyFlags.
        return new MaskViewProperty(
                viewID,
                id,
                content,
                selector,
                path,
                rules,
                className,
                tagProp,
                textContent,
                hintContent,
                inputProp,
                tooltipText,
                null,
                builder.build(),
                true
        );
    }

    /**
     * Walks from the given context through ContextWrapper base contexts, keeping the last Activity
     * seen, then looks rules up by its display name. The name comes from GlassboxDisplayable when
     * the activity implements it, otherwise from its simple class name. Returns null for a null
     * context, when no Activity is found, or when no entry matches.
     */
    public final SensitiveScreenRules screenRulesForContext(Context context) {
        if (context == null) {
            return null;
        }
        int depth = 0;
        Context baseContext = context;
        Activity activity = null;
        // depth is compared before the increment, so at most MAX_CONTEXT_DEPTH (10) layers are
        // examined.
        while (baseContext instanceof ContextWrapper && depth++ < MAX_CONTEXT_DEPTH) {
            if (baseContext instanceof Activity) {
                activity = (Activity) baseContext;
            }
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        if (activity != null) {
            String displayName = activity instanceof GlassboxDisplayable ? ((GlassboxDisplayable) activity).displayName() : activity.getClass().getSimpleName();
            return screenRulesByName(displayName);
        }
        return null;
    }

    /**
     * Tries the view's own context, then the first child's context, and otherwise returns the
     * default entry, so the result is non-null while that entry is in the map.
     */
    public final SensitiveScreenRules screenRulesForView(View view) {
        if (view != null) {
            SensitiveScreenRules rules = screenRulesForContext(view.getContext());
            if (rules != null) {
                return rules;
            }

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup.getChildCount() > 0) {
                    rules = screenRulesForContext(viewGroup.getChildAt(0).getContext());
                    if (rules != null) {
                        return rules;
                    }
                }
            }
        }
        return screenRules.get(DEFAULT_SCREEN_KEY);
    }

    /**
     * Collects the global, activity, fragment and screen-name entries and merges them over the
     * default entry. When none match, the default entry object itself is returned.
     */
    public final SensitiveScreenRules resolveScreenRules(String activityName, List<String> fragmentNames, String screenName) {
        SensitiveScreenRules globalRules = screenRules.get(GLOBAL_SCREEN_KEY);
        SensitiveScreenRules activityRules = screenRulesByName(activityName);
        List<SensitiveScreenRules> fragmentRules = !CollectionUtils.isNullOrEmpty(fragmentNames) ? (List<SensitiveScreenRules>) CollectionUtils.mapNonNull(fragmentNames, new ThrowingFunction<String, SensitiveScreenRules>() {
            @Override
            public SensitiveScreenRules apply(String fragmentName) {
                return ViewMasker.screenRulesByNameFrom(ViewMasker.this, fragmentName);
            }
        }) : null;
        SensitiveScreenRules screenNameRules = screenRulesByName(screenName);
        SensitiveScreenRules defaultRules = screenRules.get(DEFAULT_SCREEN_KEY);
        if (globalRules == null && activityRules == null && CollectionUtils.isNullOrEmpty(fragmentRules) && screenNameRules == null) {
            return defaultRules;
        }
        // The merger never takes the global entry's level, so a global-only merge would end with
        // level 0; this saved level is put back below.
        int previousDefaultLevel = defaultRules.getLevel();
        SensitiveScreenRules resultScreenRules = rulesMerger.mergeScreenRules(defaultRules, globalRules, activityRules, fragmentRules, screenNameRules);
        // only the global rules matched: keep the default masking level
        if (globalRules != null && activityRules == null && CollectionUtils.isNullOrEmpty(fragmentRules) && screenNameRules == null) {
            resultScreenRules.setLevel(previousDefaultLevel);
        }
        return resultScreenRules;
    }

    public String screenNameOf(Activity activity) {
        return DisplayNames.getActivityName(activity);
    }

    /**
     * Returns null for null or empty input; otherwise returns a list of the rules that parsed,
     * which can be empty.
     */
    public final Collection<MaskViewProperty> parseViewRules(Context context, Collection<Map<String, Object>> rules, boolean encrypted, VisibilityFlags overrideFlags) {
        if (CollectionUtils.isNullOrEmpty(rules)) {
            return null;
        }
        ArrayList<MaskViewProperty> properties = new ArrayList<>();
        for (Map<String, Object> ruleMap : rules) {
            MaskViewProperty maskViewProperty = parseViewRule(context, ruleMap, encrypted, overrideFlags);
            if (maskViewProperty != null) {
                properties.add(maskViewProperty);
            }
        }
        return properties;
    }

    /**
     * Reads the "global" section. When it has no usable rules and both booleans are false, the
     * method returns early and any global entry stored earlier stays in the map.
     */
    public final void applyGlobalConfig(Context context, ConfigNode androidConfig) {
        ConfigNode globalConfig = androidConfig.subConfig(GLOBAL_KEY);

        Collection<Map<String, Object>> maskViewRules = globalConfig.getCollectionOrDefault(MASK_VIEWS_KEY, Collections.<Map<String, Object>>emptyList());
        Collection<Map<String, Object>> unmaskViewRules = globalConfig.getCollectionOrDefault(UNMASK_VIEWS_KEY, Collections.<Map<String, Object>>emptyList());
        Collection<MaskViewProperty> unmaskViewProperties = parseViewRules(context, unmaskViewRules, false, UNMASK_FLAGS);
        Collection<MaskViewProperty> maskProperties = parseViewRules(context, maskViewRules, false, PLAIN_FLAGS);

        boolean excludeMasksOnSwipe = globalConfig.getOrDefault(EXCLUDE_ON_SWIPE_KEY, Boolean.FALSE);
        boolean resolveOverMasking = globalConfig.getOrDefault(RESOLVE_OVER_MASKING_KEY, Boolean.FALSE);
        double overMaskingReduceRatio = globalConfig.getOrDefault(REDUCE_OVER_MASKING_RATIO_KEY, Double.valueOf(DEFAULT_REDUCE_RATIO));

        if (CollectionUtils.isNullOrEmpty(maskProperties) && CollectionUtils.isNullOrEmpty(unmaskViewProperties) && !excludeMasksOnSwipe && !resolveOverMasking) {
            return;
        }

        // The global entry always has level 0 and version 0; its mask and unmask rules go in their
        // own constructor arguments.
        SensitiveScreenRules globalScreenRules = new SensitiveScreenRules(GLOBAL_SCREEN_KEY,
                0,
                unmaskViewProperties,
                maskProperties,
                null,
                excludeMasksOnSwipe,
                0,
                resolveOverMasking,
                overMaskingReduceRatio);
        screenRules.put(GLOBAL_SCREEN_KEY, globalScreenRules);
    }

    /**
     * Forces the unmask state on the caller's flags object, or creates fresh unmasked flags when
     * null, before recording the rule.
     */
    @Override
    public void setVisibilityFlags(View view, VisibilityFlags flags) {
        LOGGER.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.toStringOnProd(view), flags);
        if (flags == null) {
            flags = VisibilityFlagsFactory.unmasked().build();
        } else {
            flags.setUnmask();
        }
        applyFlags(view, flags);
    }

    /**
     * Reads sensitiveData/android. With an empty section it stops after setting
     * includeVisibleBoundsFallback, leaving existing entries and the default level unchanged.
     */
    @Override
    public void load(ConfigNode configNode) {
        ConfigNode android = configNode.subConfig(SENSITIVE_DATA_KEY).subConfig(ANDROID_KEY);
        includeVisibleBoundsFallback = android.getOrDefault(INCLUDE_VISIBLE_BOUNDS_KEY, Boolean.FALSE);

        if (android.size() == 0) {
            LOGGER.log('d', "android isn\u2019t configured");
            return;
        }

        // The default entry's level is updated before applyScreens, which passes the same value as
        // the fallback when it parses each screen's mode.
        int globalMode = sensitiveParser.getDefaultMaskingMode(android);
        screenRules.get(DEFAULT_SCREEN_KEY).setLevel(globalMode);
        applyScreens(android, globalMode);

    }

    /**
     * First prunes expired rules from every existing entry, then rebuilds the global entry, then
     * replaces one entry per configured screen.
     */
    public final void applyScreens(ConfigNode android, int defaultMode) {
        Context context = contextRef.get();
        if (context == null) {
            LOGGER.log('s', "cant parse config with null context");
            return;
        }
        for(Map.Entry<String, SensitiveScreenRules> screenRulePair : screenRules.entrySet()){
            screenRulePair.getValue().removeExpiredRules();
        }
        applyGlobalConfig(context, android);

        Collection<Map<String, Object>> screens = android.getCollectionOrDefault(SCREENS_KEY, Collections.<Map<String, Object>>emptyList());
        LOGGER.log('d', "working on screens %s", screenRules);

        for (Map<String, Object> screenMap : screens) {
            // A screen without a name key is stored under the stripped string "null".
            String name = DisplayNames.stripPackageName(String.valueOf(screenMap.get(NAME_KEY)));
            Object modeObj = screenMap.get(MODE_KEY);
            int maskStrategy = sensitiveParser.parseMaskStrategy(String.valueOf(screenMap.get(MASK_STRATEGY_KEY)));
            int mode = sensitiveParser.parseMaskingMode(String.valueOf(modeObj), defaultMode);
            // A missing key gives null, which parseViewRules turns into null.
            Collection<MaskViewProperty> unmaskViewProperties = parseViewRules(context, (Collection<Map<String, Object>>) screenMap.get(UNMASK_VIEWS_KEY), false, UNMASK_FLAGS);
            Collection<MaskViewProperty> maskViewProperties = parseViewRules(context, (Collection<Map<String, Object>>) screenMap.get(MASK_VIEWS_KEY), false, PLAIN_FLAGS);
            Collection<MaskViewProperty> encryptViewProperties = parseViewRules(context, (Collection<Map<String, Object>>) screenMap.get(ENCRYPT_VIEWS_KEY), true, ENCRYPT_FLAGS);
            Object excludeOnSwipeObj = screenMap.get(EXCLUDE_ON_SWIPE_KEY);
            boolean excludeMasksOnSwipe = sensitiveParser.isTrueValue(excludeOnSwipeObj);

            // rules already registered for this screen are carried over to the new entry
            ArrayList<MaskViewProperty> badRules = new ArrayList<>();
            // Read before the put below replaces the old entry.
            if (screenRules.containsKey(name)) {
                badRules.addAll(screenRules.get(name).getRules());
            }


            Object resolveOverMaskingObj = screenMap.get(RESOLVE_OVER_MASKING_KEY);
            boolean overMaskingResolve = sensitiveParser.isTrue(resolveOverMaskingObj);
            Object reduceOverMaskingRatioObj = screenMap.get(REDUCE_OVER_MASKING_RATIO_KEY);
            double overMaskingReduceRatio = sensitiveParser.asDouble(reduceOverMaskingRatioObj, DEFAULT_REDUCE_RATIO);

            // This local shadows the field, so the map is reached through this.screenRules.
            SensitiveScreenRules screenRules = new SensitiveScreenRules(name, mode, unmaskViewProperties, maskViewProperties, encryptViewProperties, excludeMasksOnSwipe, maskStrategy, overMaskingResolve, overMaskingReduceRatio);
            screenRules.addRules(badRules);
            this.screenRules.put(DisplayNames.stripPackageName(name), screenRules);
        }
    }

    /**
     * Stores an entry for the stripped name with level 5 and true as its sixth argument, replacing
     * any configured entry for that screen and its rules.
     */
    @Override
    public void removeView(String screenName) {
        LOGGER.log('s', "on hideScreen, screenName=%s", screenName);
        String activityName = DisplayNames.stripPackageName(screenName);
        LOGGER.log('d', "Activity %s added to activity sensitive data collection", activityName);

        if (TextUtils.isEmpty(activityName)) {
            LOGGER.log('d', "try to get activity with null");
            return;
        }

        screenRules.put(activityName,
                new SensitiveScreenRules(activityName, 5, null, null, null, true, 0, false, DEFAULT_REDUCE_RATIO));
    }

    /**
     * Returns the includeVisibleBoundsFallback value read by load.
     */
    @Override
    public boolean isEnabled() {
        return includeVisibleBoundsFallback;
    }

    /**
     * Unlike setVisibilityFlags, records the flags exactly as given.
     */
    @Override
    public void updateVisibility(View view, VisibilityFlags flags) {
        LOGGER.log('d', "on hideView, view=%s, flags=%s", ViewUtils.toStringOnProd(view), flags); // 's' would upload the text
        applyFlags(view, flags);
    }

    /**
     * False when resolution gives null; otherwise the resolved entry's isEnabled.
     */
    @Override
    public boolean containsView(ScreenNamesState screenNamesState) {
        SensitiveScreenRules entry = getViewEntry(screenNamesState);
        if (entry != null) {
            return entry.isEnabled();
        }
        return false;
    }

    /**
     * Depends on the default entry put by the constructor being present.
     */
    public final int getDefaultMode() {
        return screenRules.get(ViewMasker.DEFAULT_SCREEN_KEY).getLevel();
    }

    /**
     * Resolves fresh on every call, so entries added later by applyFlags or removeView take effect
     * right away.
     */
    @Override
    public SensitiveScreenRules getViewEntry(ScreenNamesState screenNamesState) {
        return resolveScreenRules(screenNamesState.getActivityName(), screenNamesState.getFragmentNames(), screenNamesState.getScreenName());
    }

    /**
     * Picks the entry the rule belongs to. If the flags name a screen, its entry is fetched or
     * created at the current default level. The new entry keeps the unstripped name but is stored
     * under the stripped key. Without a screen name the view's context decides, which can be the
     * default entry, whose rules mergeScreenRules always includes.
     */
    public final void applyFlags(View view, VisibilityFlags newFlags) {
        SensitiveScreenRules entry;
        if (!TextUtils.isEmpty(newFlags.getScreenName())) {
            entry = screenRules.get(DisplayNames.stripPackageName(newFlags.getScreenName()));
            if (entry == null) {
                entry = new SensitiveScreenRules(newFlags.getScreenName(), getDefaultMode(), null, null, null, false, 0, false, DEFAULT_REDUCE_RATIO);
                screenRules.put(DisplayNames.stripPackageName(newFlags.getScreenName()), entry);
            }
        } else {
            entry = screenRulesForView(view);
        }

        // The selector is null, so the rule path comes from the flags' selector when one is set.
        entry.addRule(buildViewRuleDetailed(view, null, newFlags, false, false));
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect this masker.
     */
    public Map<String, SensitiveScreenRules> getScreenRules() {
        return screenRules;
    }

    /**
     * Returns the shared ConfigNode.RATIOS collection.
     */
    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }
}
