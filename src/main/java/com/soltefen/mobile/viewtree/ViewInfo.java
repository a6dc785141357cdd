/*
 * Holds a snapshot of one view's identity, texts, state flags and geometry, normally created
 * through ViewInfoBuilder. The builder collects raw CharSequence texts with defaults of alpha 1,
 * shown and depth -1. On build it can mask identifying fields, derives the tag from the view's own
 * texts when none was set, and turns texts into Strings. After construction only text and desc can
 * change, through their setters. describe and toString give two diagnostic renderings of the same
 * data.
 */
package com.soltefen.mobile.viewtree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.EditText;

import com.soltefen.mobile.session.StringBuilders;

public class ViewInfo {
    public final Class<?> viewClass;
    public final String id;
    /**
     * When built through the builder this is never 0, because build maps an unset 0 to -1.
     */
    public final int viewHash;
    /**
     * Not final: setText can replace it after construction, as setDesc can for desc.
     */
    public String text;
    public final String hint;
    /**
     * Filled from the builder's tag, either set explicitly or derived by resolveText, and exposed
     * through getTag.
     */
    public final String accessibilityId;
    public final boolean focusable;
    public final boolean redacted;
    public final boolean sensitive;
    public final boolean longClickable;
    public final boolean enabled;
    public final boolean selected;
    public final Rect visibleBounds;
    /**
     * getPathType prefers viewId over this selector when choosing how the view is identified.
     */
    public final String selector;
    public final String viewId;
    public final float alpha;
    public final boolean shown;
    public final Context context;
    public final Resources resources;
    /**
     * Stays -1 when the builder's setDepth was never called.
     */
    public final int depth;
    public final int index;
    public final int inputType;
    public String desc;
    public final String label;
    public final String testTag;
    public final String resourceName;

    /**
     * Stores each argument as given, with no null checks, so the Rect in visibleBounds is the same
     * object the caller passed.
     */
    public ViewInfo(Class<?> viewClass,
             String id,
             int viewHash,
             String text,
             String desc,
             String hint,
             String accessibilityId,
             String resourceName,
             Rect visibleBounds,
             boolean sensitive,
             boolean redacted,
             boolean focusable,
             boolean longClickable,
             boolean enabled,
             boolean selected,
             String selector,
             String viewId,
             float alpha,
             boolean shown,
             Context context,
             Resources resources,
             int depth,
             int index,
             int inputType,
             String label,
             String testTag) {
        this.viewClass = viewClass;
        this.id = id;
        this.viewHash = viewHash;
        this.text = text;
        this.desc = desc;
        this.hint = hint;
        this.accessibilityId = accessibilityId;
        this.sensitive = sensitive;
        this.redacted = redacted;
        this.focusable = focusable;
        this.longClickable = longClickable;
        this.enabled = enabled;
        this.selected = selected;
        this.resourceName = resourceName;
        this.visibleBounds = visibleBounds;
        this.selector = selector;
        this.viewId = viewId;
        this.alpha = alpha;
        this.shown = shown;
        this.context = context;
        this.resources = resources;
        this.depth = depth;
        this.index = index;
        this.inputType = inputType;
        this.label = label;
        this.testTag = testTag;
    }

    /**
     * Every call returns a fresh builder with its default values.
     */
    public static ViewInfoBuilder builder() {
        return new ViewInfoBuilder();
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Appends only the non-null fields among id, text, desc, hint, visibleBounds and selector.
     * Unlike toString, it adds no closing brace and leaves '%' characters unchanged.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder(StringBuilders.create("ViewInfo{viewClass=").append(viewClass).toString());
        if (id != null) {
            sb.append(String.format(", id=%s", id));
        }
        if (text != null) {
            sb.append(String.format(", text=%s", text));
        }
        if (desc != null) {
            sb.append(String.format(", desc=%s", desc));
        }
        if (hint != null) {
            sb.append(String.format(", hint=%s", hint));
        }
        if (visibleBounds != null) {
            sb.append(String.format(", visibleBounds=%s", visibleBounds));
        }
        if (selector != null) {
            sb.append(String.format(", selector=%s", selector));
        }
        return sb.toString();
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getAlpha() {
        return alpha;
    }

    public String getDesc() {
        return desc;
    }

    public Context getContext() {
        return context;
    }

    public int getInputType() {
        return inputType;
    }

    public String getHint() {
        return hint;
    }

    public String getId() {
        return id;
    }

    public String getTestTag() {
        return testTag;
    }

    public Resources getResources() {
        return resources;
    }

    public int getDepth() {
        return depth;
    }

    public String getSelector() {
        return selector;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public int getViewHash() {
        return viewHash;
    }

    public String getViewId() {
        return viewId;
    }

    public Rect getVisibleBounds() {
        return visibleBounds;
    }

    @Override
    public String toString() {
        // Prints every listed field, with null ones shown as "null", and then replaces each '%'
        // with '-'; for example, text "50%" appears as "50-".
        return StringBuilders.create("ViewInfo{viewClass=").append(viewClass).append(", id='").append(id).append('\'')
                .append(", viewHash=").append(viewHash).append(", text=").append(text)
                .append(", isShown=").append(shown).append(", desc=").append(desc)
                .append(", hint=").append(hint).append(", selector=").append(selector)
                .append(", viewId=").append(viewId).append('}').toString().replace('%', '-');
    }

    /**
     * Returns accessibilityId, which build fills from the builder's tag or from text derived by
     * resolveText.
     */
    public String getTag() {
        return accessibilityId;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isLongClickable() {
        return longClickable;
    }

    public boolean isFocusable() {
        return focusable;
    }

    /** @return whether the view's texts are sent encrypted: encrypted views are marked focusable, with their group as label */
    public boolean shouldEncrypt() {
        return focusable;
    }

    /** @return the encryption group (cipher key) of an encrypted view */
    public String getTransformation() {
        return label;
    }

    /** @return how the view is identified: "id" by its resource id, "selector" by its selector path */
    public String getPathType() {
        // TextUtils.isEmpty treats null and "" alike. For example, viewId "" with selector "a>b"
        // gives "selector", and both empty gives null.
        if (!TextUtils.isEmpty(viewId)) {
            return "id";
        }
        return TextUtils.isEmpty(selector) ? null : "selector";
    }

    public boolean isRedacted() {
        return redacted;
    }

    /**
     * Its fields are public and every setter returns this for chaining. build writes any masked
     * values and the derived tag back into this builder's own fields, so later builds from the
     * same builder see them.
     */
    public static class ViewInfoBuilder {
        public Class<?> viewClass;
        public String id;
        public int viewHash;
        public CharSequence text;
        public boolean focusable;
        public boolean longClickable;
        public boolean enabled;
        public boolean redacted;
        /**
         * When empty at build time, this is replaced by text derived through resolveText.
         */
        public String tag;
        public int index;
        public boolean selected;
        public Rect visibleBounds;
        public String selector;
        public CharSequence desc;
        public CharSequence hint;
        public boolean sensitive;
        public boolean maskSensitive; // masks identifying fields of redacted or focusable views on build
        public String viewId;
        /**
         * Defaults to fully opaque; makeTransparent is the only setter, and it sets 0.
         */
        public float alpha = 1f;
        /**
         * Defaults to true; hide is the only method that changes it, and it can only clear it.
         */
        public boolean shown = true;
        public Context context;
        public Resources resources;
        /**
         * -1 stands for a depth that was never set.
         */
        public int depth = -1;
        public int inputType;
        public String label;
        public String testTag;
        public String resourceName;

        public ViewInfoBuilder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public ViewInfoBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ViewInfoBuilder setResources(Resources resources) {
            this.resources = resources;
            return this;
        }

        public ViewInfoBuilder setVisibleBounds(Rect visibleBounds) {
            this.visibleBounds = visibleBounds;
            return this;
        }

        public ViewInfoBuilder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public ViewInfoBuilder setViewClass(Class<?> viewClass) {
            this.viewClass = viewClass;
            return this;
        }

        public ViewInfoBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ViewInfoBuilder setFocusable(boolean isFocusable) {
            this.focusable = isFocusable;
            return this;
        }

        /**
         * markFocusable and markRedacted only set their flags to true, and setFocusable can set
         * focusable either way.
         */
        public ViewInfoBuilder markFocusable() {
            this.focusable = true;
            return this;
        }

        public ViewInfoBuilder setText(CharSequence str) {
            this.text = str;
            return this;
        }

        public ViewInfoBuilder hide() {
            this.shown = false;
            return this;
        }

        public ViewInfoBuilder setTestTag(String testTag) {
            this.testTag = testTag;
            return this;
        }

        public ViewInfoBuilder setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public ViewInfoBuilder setDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public ViewInfoBuilder setSensitive(boolean sensitive) {
            this.sensitive = sensitive;
            return this;
        }

        public ViewInfoBuilder setViewHash(int viewHash) {
            this.viewHash = viewHash;
            return this;
        }

        public ViewInfoBuilder setDesc(CharSequence desc) {
            this.desc = desc;
            return this;
        }

        public ViewInfoBuilder setLongClickable(boolean longClickable) {
            this.longClickable = longClickable;
            return this;
        }

        public ViewInfoBuilder setSelector(String selector) {
            this.selector = selector;
            return this;
        }

        public ViewInfoBuilder setResourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }

        public ViewInfoBuilder makeTransparent() {
            this.alpha = 0.0f;
            return this;
        }

        public ViewInfoBuilder markRedacted() {
            this.redacted = true;
            return this;
        }

        public ViewInfoBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public ViewInfoBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ViewInfoBuilder setViewId(String viewId) {
            this.viewId = viewId;
            return this;
        }

        public ViewInfoBuilder setMaskSensitive(boolean maskSensitive) {
            this.maskSensitive = maskSensitive;
            return this;
        }

        public ViewInfoBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ViewInfoBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        public ViewInfo build() {
            // Masking needs setMaskSensitive(true) and either a redacted or a focusable view. It
            // replaces selector, viewId, hint, id and desc with a fixed placeholder and leaves
            // text, label and tag as they were set.
            if (maskSensitive && (redacted || focusable)) {
                this.selector = "*****";
                this.viewId = "*****";
                this.hint = "*****";
                this.id = "*****";
                this.desc = "*****";
            }
            // A view that is redacted or focusable gets a null tag here, because resolveText
            // returns null for the flag passed as true.
            if (TextUtils.isEmpty(tag)) {
                // derive the tag from the view's own texts when none was set
                tag = resolveText(viewClass, desc, text, redacted || focusable);
            }
            // CharSequence texts are converted with toString and null stays null; a viewHash of 0
            // (unset) is passed as -1.
            return new ViewInfo(
                    viewClass,
                    id,
                    viewHash != 0 ? viewHash : -1,
                    text != null ? text.toString() : null,
                    hint != null ? hint.toString() : null,
                    desc != null ? desc.toString() : null,
                    tag,
                    resourceName,
                    visibleBounds,
                    sensitive,
                    redacted,
                    focusable,
                    longClickable,
                    enabled,
                    selected,
                    selector,
                    viewId,
                    alpha,
                    shown,
                    context,
                    resources,
                    depth,
                    index,
                    inputType,
                    label,
                    testTag);
        }

        /**
         * Returns null when the flag is set or the class is null. For EditText and its subclasses
         * only desc is used, and for other classes only text. Example: an EditText with desc
         * "Email" and text "a@b" gives "Email", but with an empty desc it gives null. A TextView
         * with text "OK" gives "OK".
         */
        public static String resolveText(Class<?> clazz, CharSequence desc, CharSequence text, boolean redacted) {
            if (redacted || clazz == null) {
                return null;
            }
            // isAssignableFrom also matches subclasses of EditText, not just EditText itself.
            boolean textInput = EditText.class.isAssignableFrom(clazz);
            if (textInput) {
                if (!TextUtils.isEmpty(desc)) {
                    return desc.toString();
                }
            } else if (!TextUtils.isEmpty(text)) {
                return text.toString();
            }
            return null;
        }
    }
}
