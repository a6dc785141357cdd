package com.soltefen.mobile;

import com.soltefen.mobile.config.PayloadEncryptor;

/**
 * How the SDK treats a view: masked (sensitive), unmasked or encrypted with a key group, whether its
 * touches are reported and whether it is left out of analytics. A rule built from a view matches it by
 * the view properties that {@code isSensitiveBy*} name.
 */
public class VisibilityFlags {

    /** Where a touch on the view is reported: NONE hides it, CENTER reports the view's center, EXACT the touch. */
    public enum TouchMode {
        NONE, CENTER, EXACT
    }

    public final boolean sensitive;
    public final boolean sensitiveByDefault;
    public boolean unmasked;
    public final boolean encrypt;
    public final String group;
    public final boolean omitAnalytics;
    public final TouchMode touchMode;
    public final String selector;
    public final String screenName;
    public final boolean byProperties;

    public VisibilityFlags(VisibilityFlagsBuilder builder) {
        sensitive = builder.sensitive;
        sensitiveByDefault = builder.sensitiveByDefault;
        unmasked = builder.unmasked;
        encrypt = builder.encrypt;
        // the app's encrypted views (no group to give) use the default group, as the configuration's rules do
        group = builder.encrypt && builder.group == null ? PayloadEncryptor.DEFAULT_ENC_GROUP : builder.group;
        omitAnalytics = builder.omitAnalytics;
        touchMode = builder.touchMode;
        selector = builder.selector;
        screenName = builder.screenName;
        byProperties = builder.byProperties;
    }

    public static VisibilityFlagsBuilder builder() {
        return new VisibilityFlagsBuilder();
    }

    public boolean isSensitive() {
        return sensitive && !unmasked;
    }

    public boolean isSensitiveByDefault() {
        return sensitiveByDefault;
    }

    public boolean isUnmasked() {
        return unmasked;
    }

    public void setUnmask() {
        unmasked = true;
    }

    public boolean shouldEncrypt() {
        return encrypt;
    }

    public String getGroup() {
        return group;
    }

    public boolean isOmitAnalytics() {
        return omitAnalytics;
    }

    public TouchMode getTouchState() {
        return touchMode;
    }

    public String getSelector() {
        return selector;
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean isSensitiveByTooltip() {
        return byProperties;
    }

    public boolean isSensitiveByTextContent() {
        return byProperties;
    }

    public boolean isSensitiveByHintContent() {
        return byProperties;
    }

    public boolean isSensitiveByInputType() {
        return byProperties;
    }

    public boolean isSensitiveByContentDescription() {
        return byProperties;
    }

    public boolean isSensitiveByClassName() {
        return byProperties;
    }

    public boolean isSensitiveByTag() {
        return byProperties;
    }

    @Override
    public String toString() {
        return "VisibilityFlags{sensitive=" + sensitive + ", byDefault=" + sensitiveByDefault + ", unmasked=" + unmasked
                + ", encrypt=" + encrypt + ", group=" + group + ", omitAnalytics=" + omitAnalytics + ", touchMode=" + touchMode + '}';
    }

    public static class VisibilityFlagsBuilder {
        public boolean sensitive = true;
        public boolean sensitiveByDefault;
        public boolean unmasked;
        public boolean encrypt;
        public String group;
        public boolean omitAnalytics;
        public TouchMode touchMode = TouchMode.NONE;
        public String selector;
        public String screenName;
        public boolean byProperties;

        public VisibilityFlagsBuilder touchMode(TouchMode touchMode) {
            this.touchMode = touchMode;
            return this;
        }

        public VisibilityFlagsBuilder omitAnalytics() {
            omitAnalytics = true;
            return this;
        }

        public VisibilityFlagsBuilder encrypt() {
            encrypt = true;
            return this;
        }

        public VisibilityFlagsBuilder selector(String selector) {
            this.selector = selector;
            return this;
        }

        public VisibilityFlagsBuilder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public VisibilityFlags build() {
            return new VisibilityFlags(this);
        }
    }
}
