/*
 * Holds one screen's masking rules and decides which VisibilityFlags apply to any view on that
 * screen. The constructor merges screen, sdkRules and previous-screen rules into one synchronized
 * list through addRule, which drops an equal rule before appending, and caches whether any rule
 * has text selectors, selector parts or encrypting flags. getVisibilityFlags turns a view into a
 * search rule, and resolveFlags picks flags in priority order: the view's own MASK or UNMASK tag,
 * then matching sensitive rules, then matching unmasked rules, and finally a default from the view
 * type compared with the screen's level. The string constants and lookup maps translate config
 * keys into internal integer codes.
 */
package com.soltefen.mobile.agent;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.viewtree.AssignableClassMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A container class that holds all the rules ({@link MaskViewProperty}) relevant
 * to a single screen. Includes the logic of applying a selector to a view on
 * this screen to compute the view's flags ({@link VisibilityFlags}).
 */
public class SensitiveScreenRules {

    /*
     * Types of views as defined in the config.
     */
    public static final String LABEL_TYPE = "Label";
    public static final String INPUT_TYPE = "Input";
    public static final String DATE_SELECTOR_TYPE = "DateSelector";
    public static final String WEB_VIEW_TYPE = "WebView";

    public static final String MASK = "MASK";
    public static final String UNMASK = "UNMASK";

    // Map different view types to the above types.
    public static AssignableClassMap<String> VIEW_CLASS_NAMES = new AssignableClassMap<>();
    static {
        // EditText and DatePicker are TextView or View subclasses, so an EditText has both a Label
        // and an Input entry that could apply; which one wins is decided inside
        // AssignableClassMap.
        VIEW_CLASS_NAMES.put(TextView.class, LABEL_TYPE);
        VIEW_CLASS_NAMES.put(EditText.class, INPUT_TYPE);
        VIEW_CLASS_NAMES.put(DatePicker.class, DATE_SELECTOR_TYPE);
        VIEW_CLASS_NAMES.put(WebView.class, WEB_VIEW_TYPE);
    }

    /*
     * Sensitivity levels as defined in the config.
     */
    public static final String EDITABLE_KEY = "editable";
    public static final String INPUT_KEY = "input";
    public static final String TEXTUAL_KEY = "textual";
    public static final String ANALYTICS_KEY = "analytics";
    public static final String STRICT_KEY = "strict";

    // Sensitivity levels as used internally.
    public static final int NONE_LEVEL = 0;
    public static final int EDITABLE_LEVEL = 1;
    public static final int INPUT_LEVEL = 2;
    public static final int TEXTUAL_LEVEL = 3;
    public static final int ANALYTICS_LEVEL = 4; // Analytics and strict are the same
    public static final int STRICT_LEVEL = 5;

    /*
     * Allowed draw cmd types as defined in the config.
     */
    public static final String DRAW_KEY = "draw";
    public static final String TEXT_KEY = "text";

    // Allowed draw cmd types as used internally.
    public static final int DRAW_TYPE = 0;
    public static final int TEXT_TYPE = 1;

    /**
     * Maps config sensitivity levels to the internal representation.
     */
    public static final Map<String, Integer> KEY_TO_LEVEL;
    public static final Map<Integer, String> LEVEL_TO_KEY;
    static {
        Map<String, Integer> keyToInt = new HashMap<>();
        keyToInt.put(EDITABLE_KEY, EDITABLE_LEVEL);
        keyToInt.put(INPUT_KEY, INPUT_LEVEL);
        keyToInt.put(TEXTUAL_KEY, TEXTUAL_LEVEL);
        keyToInt.put(STRICT_KEY, STRICT_LEVEL);
        keyToInt.put(ANALYTICS_KEY, ANALYTICS_LEVEL);
        // The case-insensitive ordering lets config values such as "Strict" or "STRICT" resolve to
        // STRICT_LEVEL (5); entries are copied in from the HashMap after the comparator is set.
        KEY_TO_LEVEL = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        KEY_TO_LEVEL.putAll(keyToInt);
        Map<Integer, String> intToKey = new HashMap<>();
        intToKey.put(EDITABLE_LEVEL, EDITABLE_KEY);
        intToKey.put(INPUT_LEVEL, INPUT_KEY);
        intToKey.put(TEXTUAL_LEVEL, TEXTUAL_KEY);
        intToKey.put(STRICT_LEVEL, STRICT_KEY);
        intToKey.put(ANALYTICS_LEVEL, ANALYTICS_KEY);
        // A plain TreeMap keeps the reverse lookup sorted by level, 1 through 5.
        LEVEL_TO_KEY = new TreeMap<>();
        LEVEL_TO_KEY.putAll(intToKey);
    }

    /**
     * Maps config draw cmd types to the internal representation.
     */
    public static final Map<String, Integer> KEY_TO_TYPE;
    public static final Map<Integer, String> TYPE_TO_KEY;

    static {
        // Unlike KEY_TO_LEVEL, this lookup is case-sensitive, so only the exact lowercase "draw"
        // and "text" match.
        KEY_TO_TYPE = new HashMap<>();
        KEY_TO_TYPE.put(DRAW_KEY, DRAW_TYPE);
        KEY_TO_TYPE.put(TEXT_KEY, TEXT_TYPE);
        TYPE_TO_KEY = new HashMap<>();
        TYPE_TO_KEY.put(DRAW_TYPE, DRAW_KEY);
        TYPE_TO_KEY.put(TEXT_TYPE, TEXT_KEY);
    }

    public static final Logger LOG = LogFactory.getLogger(SensitiveScreenRules.class);

    // Lowest screen level at which views of the given type are masked.
    public static int typeToLevel(String type) {
        // Matching ignores case. A null type, as when a view class has no entry in
        // VIEW_CLASS_NAMES, fails every check and falls through to STRICT_LEVEL; for example,
        // "input" gives 1 and "Label" gives 3.
        if (INPUT_TYPE.equalsIgnoreCase(type) || DATE_SELECTOR_TYPE.equalsIgnoreCase(type)) { 
            return EDITABLE_LEVEL;
        }
        if (WEB_VIEW_TYPE.equalsIgnoreCase(type)) {
            return INPUT_LEVEL;
        }
        if (LABEL_TYPE.equalsIgnoreCase(type)) {
            return TEXTUAL_LEVEL;
        }
        return STRICT_LEVEL;
    }

    /**
     * Returns true as soon as one rule has a non-empty selector; an empty collection gives false.
     */
    public static boolean hasAnyTextRule(Collection<MaskViewProperty> rules) {
        for (MaskViewProperty rule : rules) {
            if (!TextUtils.isEmpty(rule.getSelectorOrEmpty())) {
                return true;
            }
        }
        return false;
    }

    public final String screenName;
    public final Collection<MaskViewProperty> rules;
    /**
     * These three summary flags are only ever raised by addRule, and removeExpiredRules does not
     * lower them.
     */
    public boolean hasEncryptedRules;
    public boolean hasTextRules;
    public boolean hasAttributeRules;
    public boolean enabled;
    public int version;
    /**
     * Screen sensitivity, one of the *_LEVEL codes; resolveFlags compares it with typeToLevel to
     * decide about views that no rule matches.
     */
    public int level;
    public final boolean strictMode;
    public final double density;

    public SensitiveScreenRules(String screenName, int type, Collection<MaskViewProperty> rules,
                                Collection<MaskViewProperty> sdkRules, Collection<MaskViewProperty> previousScreenRules,
                                boolean enabled, int version,
                                boolean strictMode, double density) {
        // TextUtils.isEmpty treats null as empty, so a null name also throws.
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }
        // Insertion order is the order resolveFlags scans, so where only the first match is kept,
        // an earlier rule wins.
        this.rules = Collections.synchronizedList(new LinkedList<MaskViewProperty>());
        this.screenName = screenName;
        // Screen rules go in first, then sdkRules, then previous-screen rules. An equal rule from
        // a later source removes the earlier copy and moves to the end of the list.
        addRules(rules);
        addRules(sdkRules);
        addRules(previousScreenRules);
        this.enabled = enabled;
        this.version = version;
        // The type argument is stored as the screen level, not as a view type.
        this.level = type;
        // Recomputed over the whole merged list once all three sources are in.
        this.hasTextRules = hasAnyTextRule(this.rules);
        this.hasAttributeRules = anyRuleHasAttributes(this.rules);
        this.hasEncryptedRules = anyRuleEncrypted(this.rules);
        this.strictMode = strictMode;
        this.density = density;
    }

    /**
     * True when at least one rule has non-null, non-empty selector parts; the filter builds the
     * list of matches only so it can be tested for emptiness.
     */
    public final boolean anyRuleHasAttributes(Collection<MaskViewProperty> rules) {
        return !CollectionUtils.filter(rules, new Predicate<MaskViewProperty>() {
            @Override
            public boolean test(MaskViewProperty maskViewProperty) {
                return !CollectionUtils.isNullOrEmpty(maskViewProperty.getSelectorParts());
            }
        }).isEmpty();
    }

    public Collection<MaskViewProperty> getRules() {
        return rules;
    }

    public int getVersion() {
        return version;
    }

    public int getLevel() {
        return level;
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean hasTextRules() {
        return hasTextRules;
    }

    public boolean hasAttributeRules() {
        return hasAttributeRules;
    }

    public boolean hasEncryptedRules() {
        return hasEncryptedRules;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Levels 4 and 5 are treated alike here.
     */
    public boolean isAnalyticsOrStrict() {
        return (STRICT_LEVEL == level) || (ANALYTICS_LEVEL == level);
    }

    public double getDensity() {
        return density;
    }

    public VisibilityFlags getVisibilityFlags(View view, String screen, boolean isWebView) {
        // The search rule describes the view itself, built with TRAVERSAL_FLAGS. The view's
        // runtime class is passed on for the type-based fallback.
        MaskViewProperty rule = ViewMasker.buildViewRule(view, screen, ViewMasker.TRAVERSAL_FLAGS, isWebView);
        return resolveFlags(rule, view.getClass());
    }


    public VisibilityFlags resolveFlags(MaskViewProperty searchRule, Class<? extends View> viewClass) {
        // A tag on the view wins outright: MASK yields PLAIN_FLAGS and UNMASK yields UNMASK_FLAGS,
        // before any stored rule is consulted.
        if (MASK.equalsIgnoreCase(searchRule.getTag())) {
            return ViewMasker.PLAIN_FLAGS;
        }
        if (UNMASK.equalsIgnoreCase(searchRule.getTag())) {
            return ViewMasker.UNMASK_FLAGS;
        }
        MaskViewProperty encryptedRule = null;
        MaskViewProperty maskedRule = null;
        // This first pass covers sensitive rules that compare equal to the search rule. An
        // encrypting match returns at once; otherwise the last match with criteria set is kept in
        // encryptedRule, and the first match of any kind in maskedRule.
        for (MaskViewProperty otherRule : rules) {
            VisibilityFlags otherFlags = otherRule.getVisibilityFlags();
            if (otherFlags != null && otherFlags.isSensitive()) {
                if (otherRule.equals(searchRule)) {
                    if (otherFlags.shouldEncrypt()) {
                        // Encrypted flags override everything.
                        return otherFlags;
                    }
                    encryptedRule = otherRule.isCriteriaSet() ? otherRule : encryptedRule;
                    maskedRule = maskedRule == null ? otherRule : maskedRule;
                }
            }
        }

        // A sensitive match with criteria outranks every unmasked rule.
        if (encryptedRule != null) {
            return encryptedRule.getVisibilityFlags();
        }
        // In this second pass over unmasked rules, a match with criteria returns immediately, so
        // it beats a sensitive match without criteria. A match without criteria only fills
        // maskedRule if no sensitive match already did.
        for (MaskViewProperty otherRule : rules) {
            VisibilityFlags otherFlags = otherRule.getVisibilityFlags();
            if (otherFlags != null && otherFlags.isUnmasked()) {
                if (otherRule.equals(searchRule)) {
                    if (otherRule.isCriteriaSet()) {
                        return otherFlags;
                    }
                    maskedRule = maskedRule == null ? otherRule : maskedRule;
                }
            }
        }
        // Returns the earliest match from the two passes, with sensitive matches taking
        // precedence.
        if (maskedRule != null) {
            return maskedRule.getVisibilityFlags();
        }
        // No rule, use the only standard masking level that is configurable.
        String type = VIEW_CLASS_NAMES.get(viewClass);
        // For example, a class mapped to Input has level 1, so it is masked on any screen at level
        // 1 or above. A class mapped to Label has level 3, so a level-2 screen leaves it at
        // DEFAULT_FLAGS. An unmapped class gets level 5 and is masked only at STRICT_LEVEL, not at
        // ANALYTICS_LEVEL 4.
        int ruleLevel = typeToLevel(type);
        if (level >= ruleLevel) {
            return ViewMasker.MASKED_FLAGS;
        }
        return ViewMasker.DEFAULT_FLAGS;
    }

    /**
     * Drops every rule whose isStrict() is true through the iterator's own remove; the has* flags
     * keep their earlier values.
     */
    public void removeExpiredRules() {
        for (Iterator<MaskViewProperty> iterator = rules.iterator(); iterator.hasNext(); ) {
            MaskViewProperty rule = iterator.next();
            if (rule.isStrict()) {
                iterator.remove();
            }
        }
    }

    @Override
    public int hashCode() {
        // Depends only on the screen name, while equals also compares level and rules.
        return getScreenName().hashCode();
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void addRule(MaskViewProperty rule) {
        // in case the same rule is added, remove previous rule
        this.rules.remove(rule);
        this.rules.add(rule);
        // Each flag only turns on, and each check is skipped once its flag is already true.
        if (!hasAttributeRules &&  rule.getSelectorParts() != null && !rule.getSelectorParts().isEmpty()) {
            hasAttributeRules = true;
        }
        if (!hasTextRules && !TextUtils.isEmpty(rule.getSelectorOrEmpty())) {
            hasTextRules = true;
        }
        if (!hasEncryptedRules && rule.getVisibilityFlags().shouldEncrypt()) {
            hasEncryptedRules = true;
        }
    }

    public void addRules(Collection<MaskViewProperty> rules) {
        // Null or empty input adds nothing.
        if (!CollectionUtils.isNullOrEmpty(rules)) {
            for (MaskViewProperty rule : rules) {
                addRule(rule);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * True if at least one rule's flags request encryption.
     */
    public final boolean anyRuleEncrypted(Collection<MaskViewProperty> rules) {
        return !CollectionUtils.filter(rules, new Predicate<MaskViewProperty>() {
            @Override
            public boolean test(MaskViewProperty maskViewProperty) {
                // The caller assumes the flags aren't null.
                return maskViewProperty.getVisibilityFlags().shouldEncrypt();
            }
        }).isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        // Screen names compare ignoring case, and rules compare through the list's equals, so both
        // element order and element equality matter.
        return other instanceof SensitiveScreenRules &&
                screenName.equalsIgnoreCase(((SensitiveScreenRules)other).getScreenName()) &&
                level == ((SensitiveScreenRules)other).getLevel() &&
                rules.equals(((SensitiveScreenRules)other).rules);
    }
}
