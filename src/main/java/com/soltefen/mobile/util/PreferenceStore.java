package com.soltefen.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public SharedPreferences preferences;
    public static final String prefsFileName = "SoltefenConfiguration.xml";
    public static final String configName = "soltefen_configuration";
    public static final String optOutKey = "optOut";
    public static final String deviceMonitorRatioKey = "deviceMonitorSessionRatio";
    public static final String isDeviceMonitorSessionKey = "isDeviceMonitorSession";

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(prefsFileName, context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getFlag(final String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getStringOrNull(String key) {
        return getString(key, null);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(final String key, final String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(final String key, final boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
