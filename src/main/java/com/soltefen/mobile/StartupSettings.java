package com.soltefen.mobile;

import android.app.Activity;
import android.content.Context;

import com.soltefen.mobile.service.Configs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app starts the SDK with: its report URL, app id and options, by the keys of {@link Configs.AppInfo}. */
public class StartupSettings {

    public final Map<String, Object> settings;
    public final Activity activity;
    public final Context applicationContext;

    public StartupSettings(Map<String, Object> settings, Activity activity, Context applicationContext) {
        this.settings = settings;
        this.activity = activity;
        this.applicationContext = applicationContext;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext.getApplicationContext();
        }
        return activity != null ? activity.getApplicationContext() : null;
    }

    public static class StartupSettingsBuilder {
        public final Map<String, Object> settings = new HashMap<>();
        public Activity activity;
        public Context applicationContext;

        public static StartupSettingsBuilder aSettingsBuilder() {
            return new StartupSettingsBuilder();
        }

        public StartupSettingsBuilder withReportUrl(String reportUrl) {
            settings.put(Configs.AppInfo.URL_KEY, reportUrl);
            return this;
        }

        public StartupSettingsBuilder withAppId(String appId) {
            settings.put(Configs.AppInfo.APP_ID_KEY, appId);
            return this;
        }

        public StartupSettingsBuilder withSDKType(String sdkType) {
            settings.put(Configs.AppInfo.SDK_TYPE_KEY, sdkType);
            return this;
        }

        public StartupSettingsBuilder withActivityCtx(Activity activity) {
            this.activity = activity;
            return this;
        }

        public StartupSettingsBuilder withApplicationCtx(Context context) {
            this.applicationContext = context;
            return this;
        }

        public StartupSettingsBuilder withCuid(String cuid) {
            settings.put(Configs.AppInfo.CUID_KEY, cuid);
            return this;
        }

        public StartupSettingsBuilder hybridMode() {
            settings.put(Configs.AppInfo.IS_HYBRID_MODE_KEY, Boolean.TRUE);
            return this;
        }

        public StartupSettingsBuilder setInternalConfigurationPolicy() {
            settings.put(Configs.AppInfo.IS_INTERNAL_CONFIG_KEY, Boolean.TRUE);
            return this;
        }

        public StartupSettingsBuilder withScreensToExclude(List<String> screens) {
            settings.put(Configs.AppInfo.SCREENS_TO_EXCLUDE_KEY, new ArrayList<>(screens));
            return this;
        }

        public StartupSettingsBuilder disableNativeScreenDetection() {
            settings.put(Configs.AppInfo.DISABLE_NATIVE_DETECTION_KEY, Boolean.TRUE);
            return this;
        }

        public StartupSettingsBuilder withMonitorSessionRatio(int ratio) {
            settings.put(Configs.AppInfo.MONITOR_SESSION_RATIO_KEY, ratio);
            return this;
        }

        public StartupSettings build() {
            return new StartupSettings(new HashMap<>(settings), activity, applicationContext);
        }
    }
}
