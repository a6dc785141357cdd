/*
 * Collects device, screen, app and environment details into one shared DeviceInfo, which callers
 * obtain through create. The first create call allocates the instance and runs populateDeviceInfo,
 * which queries display metrics, package info, memory, CPU ABI, network, orientation, root status
 * and dark mode. It then derives the first-launch and first-launch-after-upgrade flags from keys
 * in PreferenceStore. Later create calls only refresh resolution, network and screen size, and
 * storeFirstAppLaunch writes the keys that make later launches non-first. System properties come
 * from running getprop and parsing its output, and the root check combines file probes with shell
 * commands.
 */
package com.soltefen.mobile.model.factory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.util.LocaleUtils;
import com.soltefen.mobile.util.NetworkUtils;
import com.soltefen.mobile.util.OrientationUtils;
import com.soltefen.mobile.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton factory pattern implementation.
 */
public class DeviceFactory {


    /**
     * appLaunched marks that any launch happened, appLaunchedVersion is suffixed with the app
     * version name once per release, and appReportLaunched is written when no stored configuration
     * exists.
     */
    public static final String APP_LAUNCHED_KEY = "appLaunched";
    public static final String APP_LAUNCHED_VERSION_KEY = "appLaunchedVersion";
    public static final String APP_REPORT_LAUNCHED_KEY = "appReportLaunched";
    public static final Logger LOG = LogFactory.getLogger(DeviceFactory.class);
    /**
     * Cached instance shared by create, refreshDeviceInfo, resetDevice and storeFirstAppLaunch; it
     * stays null until create or set assigns it.
     */
    public static DeviceInfo deviceInfo;
    public static DecimalFormat decimalFormat;

    static {
        // The US locale keeps '.' as the decimal separator so the formatted text parses back with
        // Double.parseDouble. The applied pattern replaces the currency pattern and keeps at most
        // two fraction digits.
        decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(LocaleUtils.getUsLocale());
        decimalFormat.applyPattern("##.##");
    }

    public static double roundTwoDecimals(double number) {
        // Formats and then parses back; for example, 6.4431 formats as "6.44" and returns 6.44.
        // The pattern has no grouping separator, so large values also parse.
        return Double.parseDouble(decimalFormat.format(number));
    }

    /**
     * Gets the device RAM in MB, rounded to a power of two.
     * @return -1 if couldn't calculate value.
     */
    public static int getDeviceRamMb(ActivityManager am) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes, and dividing by 1048576 gives whole MB.
            long ramInMb = mi.totalMem / 1048576L;
            // Rounds log2 of the MB count to the nearest integer and raises 2 to that power: 3800
            // MB gives log2 of about 11.89, which rounds to 12, giving 4096.
            double answer = Math.pow(2, Math.round(Math.log(ramInMb) / Math.log(2)));
            return (int) answer;
        } catch (Exception e) {
            LOG.log('e', "failed to get device RAM", e);
            return -1;
        }
    }

    public static Display getDefaultDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    public static String detectedDeviceCpu() {
        // Tries the abi2 system property first and falls back to the first entry of
        // Build.SUPPORTED_ABIS; returns null if neither is available.
        String abi = getSystemProperty("ro.product.cpu.abi2");
        if (abi == null && Build.SUPPORTED_ABIS.length > 0) {
            abi = Build.SUPPORTED_ABIS[0];
        }
        return abi;
    }

    public static void populateAppInfo(Context context, DeviceInfo deviceInfo) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Stores both the full version (name plus code) and the bare version name; the bare
            // name later forms the per-version launch key.
            deviceInfo.setFullAppVersion(packageInfo.versionName, packageInfo.versionCode);
            deviceInfo.setAppVersion(packageInfo.versionName);
            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Starts as "unknown" so a missing ApplicationInfo still yields an app name; a label
            // lookup that returns null leaves the name unset.
            CharSequence appName = "unknown";
            if (applicationInfo != null) {
                appName = packageManager.getApplicationLabel(applicationInfo);
            }
            if (appName != null) {
                deviceInfo.setAppName(appName.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.log('e', "could not retrieve PackageInfo for package %s", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            LOG.log('e', "could not found resource string for app label");
        }
    }

    public static void populateScreenInfo(DeviceInfo deviceInfo, Context context) {
        DisplayMetrics displayMet = getDisplayMetrics(context);
        if (displayMet != null) {
            final int realScreenWidth = displayMet.widthPixels;
            final int realScreenHeight = displayMet.heightPixels;
            final float realScreenWidthDpi = displayMet.xdpi;
            final float realScreenHeightDpi = displayMet.ydpi;
            // Pixels divided by physical dots per inch give inches on each axis; for example, 1080
            // px at 400 xdpi is 2.7 in, and 2340 px at 400 ydpi is 5.85 in.
            final double realWidthInches = realScreenWidth / realScreenWidthDpi;
            final double realHeightInches = realScreenHeight / realScreenHeightDpi;
            deviceInfo.setScreenHeight(roundTwoDecimals(realHeightInches));
            deviceInfo.setScreenWidth(roundTwoDecimals(realWidthInches));
            // The diagonal follows from Pythagoras: sqrt(2.7^2 + 5.85^2) is about 6.443, stored as
            // 6.44.
            double screenSize = Math.sqrt(Math.pow(realWidthInches, 2) + Math.pow(realHeightInches, 2));
            deviceInfo.setScreenSize(roundTwoDecimals(screenSize));
        } else {
            LOG.log('e', "failed to retrieve Display metrics");
        }
    }

    public static boolean canExecute(String command) {
        boolean executedSuccessfully;
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Counts as success only if the command prints at least one line to standard output; a
            // command that prints nothing, or any Throwable, gives false.
            executedSuccessfully = in.readLine() != null;
        } catch (Throwable ex) {
            executedSuccessfully = false;
        } finally {
            // The process is destroyed and the reader closed whether or not the command succeeded.
            if (process != null) {
                process.destroy();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
        }
        return executedSuccessfully;
    }

    public static String getSystemProperty(String propName) {
        Properties properties = getSystemProperties();
        // Runs getprop on every call, so each lookup starts a process; a property that is absent
        // or had an empty value returns null.
        return properties.getProperty(propName);
    }

    public static int getDensityDpi(Context context) {
        Resources resources = context.getResources();
        if (resources != null) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            if (metrics != null) {
                return metrics.densityDpi;
            }
        }
        // When resources or metrics are missing, falls back to twice DENSITY_DEFAULT, i.e. 320
        // dpi.
        return DisplayMetrics.DENSITY_DEFAULT * 2;
    }

    public static Properties getSystemProperties() {
        Properties properties = new Properties();
        // Matches lines shaped like [name]: [value]. Group 1 is the name and group 2 the non-empty
        // text inside the last bracket pair, so "[a.b]: [x]" stores a.b=x and "[a.b]: []" is
        // skipped.
        String propertyRegex = "^\\[(.+)\\]:.*\\[(.+?)\\]$";
        Pattern propertyPattern = Pattern.compile(propertyRegex);
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher propertyMatch = propertyPattern.matcher(line);
                if (propertyMatch.matches()) {
                    String property = propertyMatch.group(1);
                    String value = propertyMatch.group(2);
                    properties.put(property, value);
                }
            }
        } catch (Exception e) {
            // On any failure while running or reading, the error is logged and the properties
            // parsed so far are returned, possibly none.
            LOG.log('e', "getDeviceProperties", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return properties;
    }

    public static Point getRealScreenSize(Context context) {
        // Stays null when the default display is unavailable; otherwise it holds the display's
        // full real size in pixels.
        Point point = null;
        Display display = getDefaultDisplay(context);
        if (display == null) {
            LOG.log('e', "failed to retrieve Display");
        } else {
            point = new Point();
            display.getRealSize(point);
        }
        return point;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Synchronized so that concurrent first calls build one instance. Fields such as app info, RAM
     * and the first-launch flags keep their first values until resetDevice runs.
     */
    public static synchronized DeviceInfo create(Context context) {
        if (deviceInfo != null) {
            refreshDeviceInfo(context);
            return deviceInfo;
        }
        // Assigned before populateDeviceInfo because that method fills the static field rather
        // than a parameter.
        deviceInfo = new DeviceInfo();
        return populateDeviceInfo(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * @return orientation label of the default display
     */
    public static String getRotation(Context context) {
        Display display = getDefaultDisplay(context);
        // A missing display is treated as rotation 0.
        return OrientationUtils.toOrientationLabel(null == display ? 0 : display.getRotation());
    }

    public static WindowManager getWindowManager(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static DeviceInfo populateDeviceInfo(Context context) {
        if (context == null) {
            throw new NullPointerException("Context can't be null");
        }
        // Writes into the static instance, so deviceInfo must already be assigned; create and
        // resetDevice guarantee this.
        deviceInfo.setScreenResolution(getRealScreenSize(context));
        populateScreenInfo(deviceInfo, context);
        populateAppInfo(context, deviceInfo);
        deviceInfo.setOsVersion(getOsVersion());
        deviceInfo.setManufacturer(getManufacturer());
        deviceInfo.setModel(getModel());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        deviceInfo.setRam(getDeviceRamMb(am));
        deviceInfo.setCore(detectedDeviceCpu());
        deviceInfo.setDensityDpi(getDensityDpi(context));
        deviceInfo.setConnection(NetworkUtils.getNetworkType(context));
        deviceInfo.setConnectionSubType(NetworkUtils.getMobileGeneration(context));
        deviceInfo.setOrientation(getRotation(context));
        deviceInfo.setRooted(isRooted());
        deviceInfo.setDarkMode(isDarkMode(context));

        PreferenceStore preferenceStore = new PreferenceStore(context);
        boolean isConfigMissing = preferenceStore.getStringOrNull("soltefen_configuration") == null;
        boolean wasAppLaunched = (preferenceStore.getStringOrNull(APP_LAUNCHED_KEY) != null);
        boolean wasDeviceInfoReported = (preferenceStore.getStringOrNull(APP_REPORT_LAUNCHED_KEY) != null);
        // First launch requires no appLaunched key plus either no stored configuration or the
        // report key. On a fresh install nothing is stored, so the flag is true and the report key
        // is written below. On a later start before storeFirstAppLaunch runs, the configuration
        // may exist but the report key does too, so the flag stays true. Once appLaunched is
        // written, it is false.
        boolean isFirstLaunch = !wasAppLaunched && (isConfigMissing || wasDeviceInfoReported);
        deviceInfo.setFirstLaunch(isFirstLaunch);
        // True until storeFirstAppLaunch writes the key for this version, e.g.
        // appLaunchedVersion2.1 for version name 2.1.
        boolean isFirstUpgrade = preferenceStore.getStringOrNull(APP_LAUNCHED_VERSION_KEY + deviceInfo.getAppVersion()) == null;
        deviceInfo.setFirstLaunchAfterUpgrade(isFirstUpgrade);
        if (isConfigMissing) {
            // Written only when the configuration is missing, so it marks installs whose first
            // population ran without a stored configuration.
            preferenceStore.putString(APP_REPORT_LAUNCHED_KEY, Boolean.TRUE.toString());
        }

        return deviceInfo;
    }

    public static boolean isEmulator() {
        try {
            // Compares Build fields against fixed emulator markers; any exception is logged and
            // treated as a physical device.
            return
                    Build.MODEL.contains("google_sdk")
                            || Build.MODEL.contains("Emulator")
                            || Build.MODEL.contains("Android SDK built for x86")
                            || Build.MANUFACTURER.contains("Genymotion")
                            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                            || "google_sdk".equals(Build.PRODUCT);

        } catch (Exception e) {
            LOG.log('e', "Failed checking if device is emulator", e);
            return false;
        }
    }

    public static void refreshDeviceInfo(Context context) {
        // Assumes deviceInfo is non-null; create only calls this after the first population.
        deviceInfo.setScreenResolution(getRealScreenSize(context));
        deviceInfo.setConnection(NetworkUtils.getNetworkType(context));
        deviceInfo.setConnectionSubType(NetworkUtils.getMobileGeneration(context));
        populateScreenInfo(deviceInfo, context);
    }

    public static boolean isRooted() {
        // Emulators are never reported as rooted, so the file and command checks are skipped for
        // them.
        if (isEmulator()) {
            return false;
        }
        final String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        };
        // Returns on the first path that exists; an exception on one path is logged and the loop
        // moves on to the next.
        for (String path : paths) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception e) {
                LOG.log('e', "exception while trying to check existence of file %s", e, path);
            }
        }
        // Falls back to running which su through two absolute paths and then the shell PATH; any
        // one that prints output counts as rooted.
        return canExecute("/system/xbin/which su") ||
                canExecute("/system/bin/which su") ||
                canExecute("which su");
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = getDefaultDisplay(context);
        // Returns null when there is no default display; populateScreenInfo logs that case and
        // leaves the screen sizes unset.
        if (display != null) {
            DisplayMetrics displayMet = new DisplayMetrics();
            display.getMetrics(displayMet);
            return displayMet;
        }
        return null;
    }

    public static float getLogicalDeviceDensity(Context context) {
        // A null context, resources or metrics all fall through to the DENSITY_DEFAULT value.
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                if (displayMetrics != null) {
                    return displayMetrics.density;
                }
            }
        }
        return DisplayMetrics.DENSITY_DEFAULT;
    }

    public static boolean isDarkMode(Context context) {
        // Keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both give false.
        int nightModeFlags = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
        return false;
    }

    public static synchronized void resetDevice(Context context){
        // Does nothing before the first create. Otherwise it repopulates every field of the cached
        // instance in place, including the first-launch flags.
        if (deviceInfo != null){
            deviceInfo = populateDeviceInfo(context);
        }
    }

    public static void set(DeviceInfo device){
        // Replaces the cached instance, and a later create refreshes it rather than fully
        // populating it; a null argument makes the next create build a new one.
        deviceInfo = device;
    }

    public static void storeFirstAppLaunch(PreferenceStore store) {
        // Skipped entirely before create has run. Each key is written once as "true", which makes
        // the next population report neither a first launch nor a first launch for the current app
        // version.
        if (deviceInfo != null) {
            final String appLaunched = store.getStringOrNull(APP_LAUNCHED_KEY);
            if (appLaunched == null) {
                store.putString(APP_LAUNCHED_KEY, Boolean.TRUE.toString());
            }
            String appLaunchedVersionKey = StringBuilders.create(APP_LAUNCHED_VERSION_KEY).append(deviceInfo.getAppVersion()).toString();
            String appLaunchedVersion = store.getStringOrNull(appLaunchedVersionKey);
            if (appLaunchedVersion == null) {
                store.putString(appLaunchedVersionKey, Boolean.TRUE.toString());
            }
        }

    }

    public static class Marker {
    }
}
