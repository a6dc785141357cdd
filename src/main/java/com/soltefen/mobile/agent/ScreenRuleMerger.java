/*
 * Merges the masking rule sets that match one screen into a single SensitiveScreenRules. Sources
 * are applied in a fixed order: default, global, activity, each fragment, then screen name, so
 * later valid sources win for name and version. Rule collections are unioned, the boolean options
 * are ORed together, and level and density keep the largest value seen after the global step.
 * Sources that are null, have an empty name or use ViewMasker.DEFAULT_SCREEN_KEY are skipped, and
 * the class keeps no state between calls.
 */
package com.soltefen.mobile.agent;

import android.text.TextUtils;

import com.soltefen.mobile.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ScreenRuleMerger {

    /**
     * defaultScreenRules must be non-null, because its name and rules seed the result; the other
     * arguments may be null and byFragments may also be empty. Example: an activity entry (level
     * 3, density 0.5) plus one fragment (level 2, density 0.4) gives level 3, density 0.5, the
     * fragment's name and version, and the rules of the default, activity and fragment sets
     * together.
     */
    public SensitiveScreenRules mergeScreenRules(SensitiveScreenRules defaultScreenRules, SensitiveScreenRules global,
                                                 SensitiveScreenRules byActivity,
                                                 List<SensitiveScreenRules> byFragments,
                                                 SensitiveScreenRules byScreenName) {
        String mergedName = defaultScreenRules.getScreenName();
        int mergedLevel = 0;
        Collection<MaskViewProperty> rules = defaultScreenRules.getRules();
        Collection<MaskViewProperty> mergedRules = new HashSet<>();
        if (rules != null) {
            mergedRules.addAll(rules);
        }
        // Starting density; a valid global entry replaces it outright, and later sources can only
        // raise it.
        double mergedDensity = 0.3;
        boolean mergedExcludeMasksOnSwipe = false;
        boolean mergedIsStrict = false;

        // Version stays 0 unless a non-global source is merged, and then holds the version of the
        // last such source.
        int version = 0;
        SensitiveScreenRules lastScreenRule = defaultScreenRules;
        int count = 0;
        // Global values are copied rather than compared, and its level is not read, so a merge of
        // only default and global ends with level 0.
        if (isValidScreenRule(global)) {
            count ++;
            mergedName = global.getScreenName();
            version = 0;
            mergedRules.addAll(global.getRules());
            mergedExcludeMasksOnSwipe = global.isEnabled();
            mergedIsStrict = global.isStrictMode();
            mergedDensity = global.getDensity();
            lastScreenRule = global;
        }
        if (isValidScreenRule(byActivity)) {
            count ++;
            mergedName = byActivity.getScreenName();
            // Same as a maximum against the starting 0: activity level 0 leaves 0, level 4 gives
            // 4.
            mergedLevel = byActivity.getLevel() > 0 ? byActivity.getLevel() : mergedLevel;
            mergedRules.addAll(byActivity.getRules());
            // Once any source has set the flag it stays true; a false from a later source never
            // clears it.
            mergedExcludeMasksOnSwipe = !mergedExcludeMasksOnSwipe ? byActivity.isEnabled() : mergedExcludeMasksOnSwipe;
            version = byActivity.getVersion();
            mergedIsStrict = !mergedIsStrict ? byActivity.isStrictMode() : mergedIsStrict;
            mergedDensity = byActivity.getDensity() > mergedDensity ? byActivity.getDensity() : mergedDensity;
            lastScreenRule = byActivity;
        }
        if (!CollectionUtils.isNullOrEmpty(byFragments)) {
            for (SensitiveScreenRules screenRules : byFragments) {
                if (isValidScreenRule(screenRules)) {
                    count ++;
                    mergedName = screenRules.getScreenName();
                    mergedLevel = screenRules.getLevel() > mergedLevel ? screenRules.getLevel() : mergedLevel;
                    mergedRules.addAll(screenRules.getRules());
                    mergedExcludeMasksOnSwipe = !mergedExcludeMasksOnSwipe ? screenRules.isEnabled() : mergedExcludeMasksOnSwipe;
                    version = screenRules.getVersion();
                    mergedIsStrict = !mergedIsStrict ? screenRules.isStrictMode() : mergedIsStrict;
                    mergedDensity = screenRules.getDensity() > mergedDensity ? screenRules.getDensity() : mergedDensity;
                    lastScreenRule = screenRules;
                }
            }
        }
        // Merged last, so a matching screen-name entry supplies the final name and version.
        if (isValidScreenRule(byScreenName)) {
            count ++;
            mergedName = byScreenName.getScreenName();
            mergedLevel = byScreenName.getLevel() > mergedLevel ? byScreenName.getLevel() : mergedLevel;
            mergedRules.addAll(byScreenName.getRules());
            mergedExcludeMasksOnSwipe = !mergedExcludeMasksOnSwipe ? byScreenName.isEnabled() : mergedExcludeMasksOnSwipe;
            version = byScreenName.getVersion();
            mergedIsStrict = !mergedIsStrict ? byScreenName.isStrictMode() : mergedIsStrict;
            mergedDensity = byScreenName.getDensity() > mergedDensity ? byScreenName.getDensity() : mergedDensity;
            lastScreenRule = byScreenName;
        }

        // A new object is built only when at least one source was valid; the union goes in as the
        // third argument and the next two are null.
        if (count > 0) {
            return new SensitiveScreenRules(mergedName, mergedLevel, mergedRules, null,
                    null,
                    mergedExcludeMasksOnSwipe,
                    version,
                    mergedIsStrict,
                    mergedDensity);
        }
        // With no valid source lastScreenRule is still defaultScreenRules, so the caller gets that
        // same object back.
        return lastScreenRule;
    }

    /**
     * Rejects null, an empty name, and the default entry's own name, so the default set never
     * counts as a merged source.
     */
    public final boolean isValidScreenRule(SensitiveScreenRules sensitiveScreenRules) {
        return sensitiveScreenRules != null &&
               !TextUtils.isEmpty(sensitiveScreenRules.getScreenName()) &&
               !ViewMasker.DEFAULT_SCREEN_KEY.equals(sensitiveScreenRules.getScreenName());
    }

}
