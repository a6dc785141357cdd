package com.soltefen.mobile;

/** The builders of the flags the SDK uses by itself. */
public final class VisibilityFlagsFactory {

    private VisibilityFlagsFactory() {
    }

    public static VisibilityFlags.VisibilityFlagsBuilder builder(boolean sensitive) {
        VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlags.builder();
        builder.sensitive = sensitive;
        return builder;
    }

    public static VisibilityFlags.VisibilityFlagsBuilder sensitive(boolean sensitive) {
        return builder(sensitive);
    }

    /** Masked by the screen's masking level rather than by a rule. */
    public static VisibilityFlags.VisibilityFlagsBuilder masked() {
        VisibilityFlags.VisibilityFlagsBuilder builder = builder(true);
        builder.sensitiveByDefault = true;
        return builder;
    }

    public static VisibilityFlags.VisibilityFlagsBuilder unmasked() {
        VisibilityFlags.VisibilityFlagsBuilder builder = builder(false);
        builder.unmasked = true;
        return builder;
    }

    /** Matches views by all their properties, for looking a view up in the rules. */
    public static VisibilityFlags.VisibilityFlagsBuilder allProperties() {
        VisibilityFlags.VisibilityFlagsBuilder builder = builder(false);
        builder.byProperties = true;
        return builder;
    }

    public static VisibilityFlags.VisibilityFlagsBuilder withGroup(String group) {
        VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlags.builder();
        builder.group = group;
        return builder;
    }

    public static VisibilityFlags.VisibilityFlagsBuilder from(VisibilityFlags flags) {
        VisibilityFlags.VisibilityFlagsBuilder builder = VisibilityFlags.builder();
        if (flags != null) {
            builder.sensitive = flags.sensitive;
            builder.sensitiveByDefault = flags.sensitiveByDefault;
            builder.unmasked = flags.unmasked;
            builder.encrypt = flags.encrypt;
            builder.group = flags.group;
            builder.omitAnalytics = flags.omitAnalytics;
            builder.touchMode = flags.touchMode;
            builder.selector = flags.selector;
            builder.screenName = flags.screenName;
            builder.byProperties = flags.byProperties;
        }
        return builder;
    }
}
