/*
 * Holds optional attributes that describe a view and decides whether two such descriptions match.
 * The strict flag chooses which side's tags or selector parts act as the pattern, and in which
 * direction text is searched. The full constructor works out three derived flags once.
 * emptyMatcher makes matches compare selector parts as a sequence, idsOnly makes it compare tags
 * alone, and otherwise a match needs any one agreeing attribute plus fitting tags and selector
 * parts. equals compares every field exactly when both sides are strict and uses matches
 * otherwise. reset gives the blank state that the no-argument constructor starts from.
 */
package com.soltefen.mobile.agent;

import android.text.TextUtils;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.util.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaskViewProperty {

    /**
     * Marks an index as absent; sameIndex never matches on it.
     */
    public static final int NO_INDEX = 0;
    public boolean strict;
    /**
     * Derived flags are set only by the full constructor; the no-argument constructor and the
     * setters never recompute them.
     */
    public boolean criteriaSet;
    public boolean emptyMatcher;
    public boolean idsOnly;
    /**
     * -1 means no id, both in reset and in the compute methods.
     */
    public Integer id;
    public String name;
    public VisibilityFlags visibilityFlags;
    public int index;
    public String accessibilityLabel;
    public String selector;
    /**
     * Starts as an empty set so that reset and addTag have a set to work on; the full constructor
     * and setTags replace it, possibly with null.
     */
    public Set<String> tags = new HashSet<>();
    public String className;
    public String tag;
    public String hint;
    public String contentDesc;
    public String url;
    public String tooltip;
    public List<String> selectorParts;

    public MaskViewProperty() {
        strict = false;
        reset();
    }

    /**
     * contentDescription becomes the accessibility label, while contentDescription2 becomes
     * contentDesc; a null index is stored as NO_INDEX.
     */
    public MaskViewProperty(int id, String name, CharSequence contentDescription, String selector, List<String> selectorParts,
                     Set<String> tags, String className, String tag,
                     String hint, String tooltip, String contentDescription2, String url, Integer index, VisibilityFlags visibilityFlags,
                     boolean strict) {
        this.id = id;
        this.name = name;
        this.selector = selector;
        this.selectorParts = selectorParts;
        this.tags = tags;
        this.className = className;
        this.tag = tag;
        this.visibilityFlags = visibilityFlags;
        this.accessibilityLabel = contentDescription == null ? null : contentDescription.toString();
        this.hint = hint;
        this.tooltip = tooltip;
        this.url = url;
        this.contentDesc = contentDescription2;
        this.strict = strict;
        this.index = index != null ? index : NO_INDEX;
        // The derived flags are computed only after every field is assigned, because each one
        // reads those fields.
        emptyMatcher = computeEmptyMatcher();
        // idsOnly needs non-empty tags and emptyMatcher needs empty tags, so the two are never
        // both true; idsOnly keeps its default false otherwise.
        if (!emptyMatcher && !CollectionUtils.isNullOrEmpty(this.tags)) {
            idsOnly = computeIdsOnly();
        }
        criteriaSet = computeCriteriaSet();
    }

    public MaskViewProperty(int id, String name, String accessibilityLabel, String selector, List<String> selectorParts,
                            Set<String> tags, String className, String tag,
                            VisibilityFlags visibilityFlags, boolean strict) {
        // Passes null for hint, tooltip, contentDesc, url and index, so index ends up as NO_INDEX.
        this(id, name, accessibilityLabel, selector, selectorParts, tags, className, tag, null,
                null, null, null, null, visibilityFlags, strict);
    }

    public String getClassName() {
        return className;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAccessibilityLabel(CharSequence contentDesc) {
        this.accessibilityLabel = contentDesc == null ? null : contentDesc.toString();
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSelectorParts(List<String> selectorParts) {
        this.selectorParts = selectorParts;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void addTag(String tag) {
        // A tag added while tags is null is silently dropped.
        if (tags != null) {
            tags.add(tag);
        }
    }

    /**
     * Chooses one of three comparison modes: sequence comparison when an emptyMatcher meets a
     * selector, tags alone when either side is idsOnly, and otherwise the general test below.
     */
    public final boolean matches(MaskViewProperty other) {
        if (isSequenceComparison(other)) {
            return matchesSelectorSequence(other);
        } else if (idsOnly || other.idsOnly) {
            return sameTagsOnly(other);
        } else {
            // Any single agreeing attribute is enough here, and empty or unset attributes never
            // count as agreeing. For example, two descriptions with name "login" and no tags or
            // selector parts match through sameName, sameTags (both empty) and
            // matchesSelectorParts (both empty).
            boolean isSameOrMaskOrIgnore = sameId(other) || sameName(other) || sameIndex(other) || sameAccessibilityLabel(other) || matchesSelectorPrefix(other) ||
                    sameClassName(other) || sameTag(other) || matchesTooltip(other) || matchesContentDesc(other) || matchesHint(other) || matchesUrl(other);
            return isSameOrMaskOrIgnore && sameTags(other) && matchesSelectorParts(other);
        }
    }

    public final boolean sameAccessibilityLabel(MaskViewProperty other) {
        return !TextUtils.isEmpty(this.accessibilityLabel) && this.accessibilityLabel.equalsIgnoreCase(other.getAccessibilityLabel());
    }

    public final boolean matchesTooltip(MaskViewProperty other) {
        return containsText(tooltip, other.getTooltip(), other.isStrict());
    }

    /**
     * Matching ignores case, and strict decides the direction. With source "Password" and masked
     * "password field", the non-strict test checks "password field" contains "password" and gives
     * true, while the strict test gives false. Either string being empty or null gives false.
     */
    public final boolean containsText(String source, String maskedString, boolean strict) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(maskedString)) {
            return false;
        }
        return strict ? source.toLowerCase().contains(maskedString.toLowerCase()) : maskedString.toLowerCase().contains(source.toLowerCase());
    }

    public final boolean matchesHint(MaskViewProperty other) {
        return containsText(hint, other.getHint(), other.isStrict());
    }

    public final boolean matchesContentDesc(MaskViewProperty other) {
        return containsText(contentDesc, other.getContentDesc(), other.isStrict());
    }

    public final boolean matchesUrl(MaskViewProperty other) {
        return containsText(url, other.getUrl(), other.isStrict());
    }

    /**
     * Each part must occur after the previous part's match and be followed by '>' or '[' or by the
     * end of the selector; reaching the end returns true at once even if parts remain. For
     * example, selector "a>b[1]>c" with parts ["b","c"]: "b" is found at 2 and is followed by '[',
     * then "c" is found at 7 and 7+1 equals the length 8, so the result is true. An empty selector
     * or no parts also gives true.
     */
    public final boolean containsSelectorParts(String selector, List<String> maskSelectorParts) {
        if (TextUtils.isEmpty(selector) || CollectionUtils.isNullOrEmpty(maskSelectorParts)) {
            return true;
        }
        int startIndex = 0;
        int additionalIndexOffset = 0;
        for (String maskSelectorPart : maskSelectorParts) {
            // The search resumes at the previous match plus that part's length, just past it; on
            // the first pass both are 0.
            startIndex = selector.indexOf(maskSelectorPart, startIndex + additionalIndexOffset);
            if (startIndex == -1) {
                return false;
            } else if (maskSelectorPart.length() + startIndex == selector.length()) {
                return true;
            }
            char nextSelectorPartStart = selector.charAt(maskSelectorPart.length() + startIndex);
            if (nextSelectorPartStart != '>' && nextSelectorPartStart != '[') {
                return false;
            }
            additionalIndexOffset = maskSelectorPart.length();
        }
        return true;
    }

    public final boolean sameIndex(MaskViewProperty other) {
        return index != NO_INDEX && index == other.getIndex();
    }

    /**
     * Only the other side's name is checked for emptiness; TextUtils.equals copes with a null name
     * on this side.
     */
    public final boolean sameName(MaskViewProperty other) {
        return !TextUtils.isEmpty(other.name) && TextUtils.equals(this.name, other.name);
    }

    /**
     * An id of -1 on this side never matches; the boxed values are compared with equals.
     */
    public final boolean sameId(MaskViewProperty other) {
        return id != -1 && id.equals(other.getId());
    }

    /**
     * Set equality is symmetric, so the swap only decides which side's set must be non-null. For
     * example, this side strict with {x} against a null set gives false.
     */
    public final boolean sameTags(MaskViewProperty other) {
        if (CollectionUtils.isNullOrEmpty(tags) && CollectionUtils.isNullOrEmpty(other.tags)) {
            return true;
        }
        Set<String> thisTags = strict ? tags : other.tags;
        Set<String> otherTags = !strict ? tags : other.tags;
        return thisTags != null && thisTags.equals(otherTags);
    }

    public final boolean sameTagsOnly(MaskViewProperty other) {
        // Unlike sameTags, there is no empty or null shortcut: the set picked by strict must be
        // non-null.
        Set<String> thisTags = strict ? tags : other.tags;
        Set<String> otherTags = !strict ? tags : other.tags;
        return thisTags.equals(otherTags);
    }

    public final boolean matchesSelectorParts(MaskViewProperty other) {
        if (CollectionUtils.isNullOrEmpty(selectorParts) && CollectionUtils.isNullOrEmpty(other.selectorParts)) {
            return true;
        }
        // The strict side's parts are the pattern, and the selector searched is the other side's.
        // For example, this side strict with ["b"] against selector "a>b" gives true, because "b"
        // is found at 2 and ends the string.
        List<String> maskSelectorParts = strict ? selectorParts : other.selectorParts;
        String selector = strict ? other.selector : this.selector;
        return containsSelectorParts(selector, maskSelectorParts);
    }

    public final boolean matchesSelectorPrefix(MaskViewProperty other) {
        if (TextUtils.isEmpty(selector) || TextUtils.isEmpty(other.selector)) {
            return false;
        }
        // If other is strict and this selector is at least as long, this selector must start with
        // other's; for example "a>b>c" against strict "a>b" gives true. In every other case
        // other's selector must start with this one.
        if (other.strict && selector.length() >= other.getSelectorOrEmpty().length()) {
            return selector.startsWith(other.getSelectorOrEmpty());
        } else {
            return other.selector.length() >= selector.length() && other.selector.startsWith(selector);
        }
    }

    /**
     * Like containsSelectorParts but with no check of what follows each part: it is true once all
     * parts are found in order, so parts ["a","c"] in "abc" match. An empty part list gives false,
     * and both the list and the selector must be non-null.
     */
    public final boolean matchesSelectorSequence(MaskViewProperty other) {
        List<String> maskSelectorParts = strict ? selectorParts : other.selectorParts;
        String selector = strict ? other.selector : this.selector;

        int additionalIndexOffset = 0;
        int startIndex = 0;
        int matchingCounter = 0;
        for (int i = 0; i < maskSelectorParts.size(); ++i) {
            String selectorPart = maskSelectorParts.get(i);
            startIndex = selector.indexOf(selectorPart, startIndex + additionalIndexOffset);
            if (startIndex == -1) {
                return false;
            }
            ++matchingCounter;
            if (matchingCounter == maskSelectorParts.size()) {
                return true;
            }
            additionalIndexOffset = selectorPart.length();
        }
        return false;
    }

    public final boolean sameClassName(MaskViewProperty other) {
        return !TextUtils.isEmpty(className) && className.equalsIgnoreCase(other.getClassName());
    }

    public final boolean sameTag(MaskViewProperty other) {
        return !TextUtils.isEmpty(tag) && tag.equalsIgnoreCase(other.getTag());
    }

    /**
     * An emptyMatcher always has an empty selector, so the non-empty selector here comes from the
     * other side; two emptyMatchers never qualify.
     */
    public final boolean isSequenceComparison(MaskViewProperty other) {
        return (isEmptyMatcher() || other.isEmptyMatcher()) && (!TextUtils.isEmpty(getSelectorOrEmpty()) || !TextUtils.isEmpty(other.getSelectorOrEmpty()));
    }

    /**
     * name, strict, visibility flags and the derived flags are not part of this comparison. Tags
     * are compared as collections and selector parts in order.
     */
    public final boolean equalsAllFields(MaskViewProperty other) {
        return (id.equals(other.id) || sameId(other)) &&
                index == other.index &&
                TextUtils.equals(accessibilityLabel, other.accessibilityLabel) &&
                TextUtils.equals(selector, other.selector) &&
                TextUtils.equals(className, other.className) &&
                TextUtils.equals(tag, other.tag) &&
                TextUtils.equals(tooltip, other.tooltip) &&
                TextUtils.equals(hint, other.hint) &&
                TextUtils.equals(contentDesc, other.contentDesc) &&
                TextUtils.equals(url, other.url) &&
                CollectionUtils.equalCollections(tags, other.tags) &&
                CollectionUtils.equalInOrder(selectorParts, other.selectorParts);
    }

    /**
     * True for a strict description whose only set attribute is its selector parts.
     */
    public final boolean computeEmptyMatcher() {
        return strict && !CollectionUtils.isNullOrEmpty(selectorParts) && id == -1 && CollectionUtils.isNullOrEmpty(tags) && TextUtils.isEmpty(name) && index == NO_INDEX && TextUtils.isEmpty(accessibilityLabel) &&
                TextUtils.isEmpty(selector) && TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) && TextUtils.isEmpty(hint) && TextUtils.isEmpty(tooltip) &&
                TextUtils.isEmpty(contentDesc) && TextUtils.isEmpty(url);
    }

    /**
     * True for a strict description whose only set attribute is its tags; selector parts must be
     * empty as well.
     */
    public final boolean computeIdsOnly() {
        return strict && CollectionUtils.isNullOrEmpty(selectorParts) && id == -1 && !CollectionUtils.isNullOrEmpty(tags) && TextUtils.isEmpty(name) && index == NO_INDEX && TextUtils.isEmpty(accessibilityLabel) &&
                TextUtils.isEmpty(selector) && TextUtils.isEmpty(className) && TextUtils.isEmpty(tag) && TextUtils.isEmpty(hint) && TextUtils.isEmpty(tooltip) &&
                TextUtils.isEmpty(contentDesc) && TextUtils.isEmpty(url);
    }

    /**
     * Because the first term is an empty class name, this is false only when a class name is
     * present and every other attribute is unset. Tags are not considered.
     */
    public final boolean computeCriteriaSet() {
        return TextUtils.isEmpty(className) || !CollectionUtils.isNullOrEmpty(selectorParts) || id != -1 || !TextUtils.isEmpty(name) || index != NO_INDEX || !TextUtils.isEmpty(accessibilityLabel) ||
                !TextUtils.isEmpty(tag) || !TextUtils.isEmpty(selector) || !TextUtils.isEmpty(hint) || !TextUtils.isEmpty(tooltip) || !TextUtils.isEmpty(contentDesc) || !TextUtils.isEmpty(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MaskViewProperty)) {
            return false;
        }
        MaskViewProperty other = (MaskViewProperty) obj;
        // Two strict descriptions must agree field by field; in every other case the result comes
        // from matches, called from this side.
        return strict && other.strict ? equalsAllFields(other) : matches(other);
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    /**
     * Returns the field as stored: it is "" after reset, but the full constructor or setSelector
     * can leave it null.
     */
    public String getSelectorOrEmpty() {
        return selector;
    }

    public String getTag() {
        return tag;
    }

    public String getHint() {
        return hint;
    }

    public String getUrl() {
        return url;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getContentDesc() {
        return contentDesc;
    }

    public int getIndex() {
        return index;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setContentDesc(String contentDesc) {
        this.contentDesc = contentDesc;
    }

    public boolean isStrict() {
        return strict;
    }

    public List<String> getSelectorParts() {
        return selectorParts;
    }

    public VisibilityFlags getVisibilityFlags() {
        return visibilityFlags;
    }

    public boolean isCriteriaSet() {
        return criteriaSet;
    }

    public boolean isEmptyMatcher() {
        return emptyMatcher;
    }

    public boolean isIdsOnly() {
        return idsOnly;
    }

    /**
     * Leaves className, selectorParts, emptyMatcher and idsOnly unchanged. tags is cleared in
     * place, so a set handed in through setTags or the constructor is emptied for any other holder
     * of it too.
     */
    public void reset() {
        id = -1;
        name = null;
        visibilityFlags = ViewMasker.PLAIN_FLAGS;
        index = NO_INDEX;
        accessibilityLabel = null;
        strict = false;
        selector = "";
        if (tags != null) {
            tags.clear();
        }
        hint = null;
        tooltip = null;
        contentDesc = null;
        url = null;
        criteriaSet = false;
    }

    @Override
    public String toString() {
        // The value printed under hash is the index field.
        return String.format("MaskViewProperty [id=%s; accLabel=%s; hash=%d; visibilityFlags=%s; selector=%s; className:%s; tag:%s;]",
                id, accessibilityLabel, index, visibilityFlags, selector, className, tag);
    }
}
