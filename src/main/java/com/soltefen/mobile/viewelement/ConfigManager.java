package com.soltefen.mobile.viewelement;

/**
 * Kinds of screen a hooked view element stands for.
 */
public final class ConfigManager {

    public enum ScreenType {
        Unknown, Activity, FloatingWindow, Dialog, Popup
    }

    private ConfigManager() {
    }
}
