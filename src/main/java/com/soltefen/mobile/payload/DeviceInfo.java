/*
 * Gathers device and app properties in two parallel stores. properties is the JSON that gets sent;
 * attributes is a case-insensitive map of the raw values, including Version objects. Every setter
 * goes through putValue, which writes a version's string form to the JSON and the original object
 * to the map. toJson handles the keys in UNSENT_KEYS specially: the first call that finds any of
 * them switches to a JsonUtils.copyJson result and removes them from properties. Later calls
 * therefore return properties without them, while attributes keeps them.
 */
package com.soltefen.mobile.payload;

import android.graphics.Point;

import com.soltefen.mobile.config.CompressionParams;
import com.soltefen.mobile.config.Version;
import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.NetworkUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class DeviceInfo implements JsonSerializable {

    public static final String KEY_ROOTED = "rooted";
    public static final String KEY_COMPRESSION_VALUES = "compressionValues";
    public static final String KEY_SCALE_FACTOR = "scaleFactor";
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_FIRST_LAUNCH = "firstLaunch";
    public static final String KEY_FIRST_LAUNCH_AFTER_UPGRADE = "firstLaunchAfterUpgrade";
    public static final String KEY_REFERRER_INFO = "referrerInfo";
    public static final String KEY_AVG_CPU = "avgCPU";
    public static final String KEY_BATTERY_LEVEL = "batteryLevel";
    public static final String KEY_AVG_NETWORK = "avgNetwork";
    public static final String KEY_MEM_RATIO = "memRatio";
    public static final String KEY_PERFORMANCE_GRADE = "performanceGrade";
    public static final String KEY_DARK_MODE = "darkMode";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_OS_VERSION = "osVersion";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_FULL_APP_VERSION = "fullAppVersion";
    public static final String VERSION_FORMAT = "%s-%s";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_OS_NAME = "osName";
    public static final String KEY_SCREEN_RESOLUTION = "screenResolution";
    public static final String KEY_RAM = "ram";
    public static final String KEY_SCREEN_SIZE = "screenSize";
    public static final String KEY_CORE = "core";
    public static final String KEY_SCREEN_HEIGHT = "screenHeight";
    public static final String KEY_SCREEN_WIDTH = "screenWidth";
    public static final String KEY_CONNECTION = "connection";
    public static final String KEY_CONNECTION_SUB_TYPE = "connectionSubType";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_SCREEN_SCALE = "screenScale";
    public static final String KEY_RENDER_RESOLUTION = "renderResolution";
    public static final Logger LOG = LogFactory.getLogger(DeviceInfo.class);
    /**
     * These keys are deleted from properties during toJson. They can only reach the JSON returned
     * by the first toJson call after they are set.
     */
    public static final Collection<String> UNSENT_KEYS = Arrays.asList(KEY_FIRST_LAUNCH, KEY_ROOTED, KEY_FIRST_LAUNCH_AFTER_UPGRADE, KEY_REFERRER_INFO);
    public static final String KEY_LITE_MODE = "liteMode";

    public final JSONObject properties;
    public final Map<String, Object> attributes;
    /**
     * Kept only in this field; it is written to neither properties nor attributes.
     */
    public int densityDpi;
    /**
     * Mirrors the enum behind the connection name stored in the JSON, for getConnection and
     * getConnectionName.
     */
    public NetworkUtils.NetworkType connection;


    public DeviceInfo() {
        properties = new JSONObject();
        // Ordering by String.CASE_INSENSITIVE_ORDER makes lookups such as "osversion" and
        // "osVersion" find the same entry.
        attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        putValue(KEY_OS_NAME, "Android");
        putValue(KEY_SCREEN_SCALE, 1);
    }

    /**
     * Returns a Version object when its constructor accepts the text. If it throws a
     * RuntimeException, a warning is logged and the raw string is returned, so the value is still
     * stored either way.
     */
    public final Object toVersionValue(String value) {
        try {
            // if parsing fails, keep the raw string
            return new Version(value);
        } catch (RuntimeException e) {
            // The %s for this prints "Device", through toString.
            LOG.log('w', "Device os version %s is unexpected as legit version for device %s, filtering based osVersion is not supported", value, this);
            return value;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = properties;
        boolean copied = false;
        for (String key : UNSENT_KEYS) {
            if (properties.has(key)) {
                // The copy is made at most once per call, and only when a removable key is
                // present. When none is present, the live properties object is returned.
                if (!copied) {
                    json = JsonUtils.copyJson(properties);
                    copied = true;
                }
                // The removal happens on properties, not on the object being returned.
                properties.remove(key);
            }
        }
        return json;
    }

    public void setLatitude(double lat) {
        putValue(KEY_LATITUDE, lat);
    }

    public void setMemRatio(float ratio) {
        putValue(KEY_MEM_RATIO, ratio);
    }

    public void setAvgNetwork(int rate) {
        putValue(KEY_AVG_NETWORK, rate);
    }

    /**
     * The width and height are wrapped in a Point so they share the JSON shape used for
     * screenResolution.
     */
    public void setRenderResolution(int w, int h) {
        Point res = new Point(w, h);
        putValue(KEY_RENDER_RESOLUTION, JsonUtils.pointToJson(res));
    }

    /**
     * A null resolution is ignored, and any earlier value stays.
     */
    public void setScreenResolution(Point screenResolution) {
        if (screenResolution != null) {
            putValue(KEY_SCREEN_RESOLUTION, JsonUtils.pointToJson(screenResolution));
        }
    }

    /**
     * Writes a nested object with scaleFactor and quality under compressionValues. attributes
     * receives that same JSONObject.
     */
    public void setCompressionValues(CompressionParams compressionParams) {
        putCompressionValues(properties, compressionParams);
    }

    public void setConnection(NetworkUtils.NetworkType connection) {
        // Calls name() on the argument, so a null connection throws a NullPointerException before
        // the field is updated.
        putValue(KEY_CONNECTION, connection.name());
        this.connection = connection;
    }

    public void setFullAppVersion(String version, long fullVersion) {
        // Joins the two values with a hyphen; for example, "2.1" and 210 become "2.1-210".
        String versionCodeValue = String.format(VERSION_FORMAT, version, fullVersion);
        putValue(KEY_FULL_APP_VERSION, versionCodeValue);
    }

    public final void putValue(String key, Object value) {
       putValue(properties, key, value);
    }

    public void putCompressionValues(JSONObject json , CompressionParams compressionParams) {
        JSONObject compressionValues = new JSONObject();
        JsonUtils.putValueSafe(compressionValues, KEY_SCALE_FACTOR, compressionParams.getScaleFactor());
        JsonUtils.putValueSafe(compressionValues, KEY_QUALITY, compressionParams.getQuality());
        putValue(json, KEY_COMPRESSION_VALUES, compressionValues);
    }

    /**
     * A Version is stored as its version string in the JSON and as the Version object in
     * attributes. Every other value is stored as-is in both.
     */
    public final void putValue(JSONObject json , String key, Object value) {
        Object actual = value instanceof Version ? ((Version) value).getVersionString() : value;
        JsonUtils.putValueSafe(json, key, actual);
        attributes.put(key, value);
    }


    public void setDarkMode(boolean darkMode) {
        putValue(KEY_DARK_MODE, darkMode);
    }

    public String getAppName() {
        return JsonUtils.safeGetString(properties, KEY_APP_NAME);
    }

    public void setLongitude(double longitude) {
        putValue(KEY_LONGITUDE, longitude);
    }

    public void setAvgCpu(int cpu) {
        putValue(KEY_AVG_CPU, cpu);
    }

    public void setAppName(String appName) {
        putValue(KEY_APP_NAME, appName);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        putValue(KEY_FIRST_LAUNCH, firstLaunch);
    }

    public String getAppVersion() {
        return JsonUtils.safeGetString(properties, KEY_APP_VERSION);
    }

    public void setScreenHeight(double screenHeight) {
        putValue(KEY_SCREEN_HEIGHT, screenHeight);
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setAppVersion(String appVersion) {
        // Routed through toVersionValue, so attributes may hold a Version while the JSON holds a
        // string.
        putValue(KEY_APP_VERSION, toVersionValue(appVersion));
    }

    public void setFirstLaunchAfterUpgrade(boolean firstLaunchAfterUpgrade) {
        putValue(KEY_FIRST_LAUNCH_AFTER_UPGRADE, firstLaunchAfterUpgrade);
    }

    public void setScreenSize(double screenSize) {
        putValue(KEY_SCREEN_SIZE, screenSize);
    }

    public void setPerformanceGrade(int grade) {
        putValue(KEY_PERFORMANCE_GRADE, grade);
    }

    public void setConnectionSubType(String subType) {
        putValue(KEY_CONNECTION_SUB_TYPE, subType);
    }

    public void setRooted(boolean rooted) {
        putValue(KEY_ROOTED, rooted);
    }

    public boolean isDarkMode() {
        return JsonUtils.safeGetBoolean(properties, KEY_DARK_MODE);
    }

    public NetworkUtils.NetworkType getConnection() {
        return connection;
    }

    public void setScreenWidth(double screenWidth) {
        putValue(KEY_SCREEN_WIDTH, screenWidth);
    }

    public void setRam(int ram) {
        putValue(properties, KEY_RAM, ram);
    }

    public void setCore(String core) {
        putValue(KEY_CORE, core);
    }

    public void setLiteMode(boolean liteMode) {
        putValue(KEY_LITE_MODE, liteMode);
    }

    /**
     * Returns "null" when setConnection has never been called.
     */
    public String getConnectionName() {
        return String.valueOf(connection);
    }

    public void setManufacturer(String manufacturer) {
        putValue(KEY_MANUFACTURER, manufacturer);
    }

    public String getCore() {
        return JsonUtils.safeGetString(properties, KEY_CORE);
    }

    public void setModel(String model) {
        putValue(properties, KEY_MODEL, model);
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setOrientation(String orientation) {
        putValue(KEY_ORIENTATION, orientation);
    }

    public String getFullAppVersion() {
        return JsonUtils.safeGetString(properties, KEY_FULL_APP_VERSION);
    }

    public void setOsVersion(String osVersion) {
        // The JSON gets the version string and attributes gets the parsed Version when parsing
        // succeeds.
        putValue(KEY_OS_VERSION, toVersionValue(osVersion));
    }

    public String getManufacturer() {
        return JsonUtils.safeGetString(properties, KEY_MANUFACTURER);
    }

    public void setReferrerInfo(String referrerInfo) {
        putValue(KEY_REFERRER_INFO, referrerInfo);
    }

    /**
     * Returns the live map itself, so callers see and can change later values.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getModel() {
        return JsonUtils.safeGetString(properties, KEY_MODEL);
    }

    public String getOrientation() {
        return JsonUtils.safeGetString(properties, KEY_ORIENTATION);
    }

    public String getOsName() {
        return JsonUtils.safeGetString(properties, KEY_OS_NAME);
    }

    public String getOsVersion() {
       return JsonUtils.safeGetString(properties, KEY_OS_VERSION);
    }

    public int getPerformanceGrade() {
        return JsonUtils.safeGetInt(properties, KEY_PERFORMANCE_GRADE, 0);
    }

    /**
     * Returns -1 when setRam has not been called.
     */
    public int getRam() {
        return JsonUtils.safeGetInt(properties, KEY_RAM, -1);
    }

    @Override
    public String toString() {
        // This fixed text is also what the version-parsing warning prints for the device.
        return "Device";
    }

}
