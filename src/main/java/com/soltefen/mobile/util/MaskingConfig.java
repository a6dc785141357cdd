/*
 * Singleton helper that turns masking keys into numeric codes and back through the lookup tables
 * in SensitiveScreenRules, and loads a stored JSON configuration. parseMaskingMode and
 * parseMaskStrategy log a warning and return a fallback for empty or unknown keys.
 * loadConfiguration reads a JSON string from PreferenceStore, parses it with JsonUtils into a
 * MapConfig, and returns EmptyConfig when nothing is stored. The reverse lookups fall back to
 * fixed names.
 */
package com.soltefen.mobile.util;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.agent.SensitiveScreenRules;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.EmptyConfig;
import com.soltefen.mobile.config.MapConfig;
import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.AppContextHolder;

import java.util.Map;

import org.json.JSONException;

public class MaskingConfig {

    public static final Logger LOG = LogFactory.getLogger(MaskingConfig.class);
    public static final MaskingConfig INSTANCE = new MaskingConfig();

    public boolean isTrueValue(Object value) {
        return isBooleanTrue(value);
    }

    public double asDouble(Object obj, double defaultVal) {
        // Only a boxed Double is accepted; an Integer or Float gives the default.
        return obj instanceof Double ? (double) obj : defaultVal;
    }

    public boolean isTrue(Object booleanValue) {
        return isBooleanTrue(booleanValue);
    }

    public int getDefaultMaskingMode(ConfigNode argConfigNode) {
        // A missing "mode" becomes the string "null" rather than an empty string, so it reaches
        // the unknown-key branch and yields 2.
        String value = String.valueOf((Object) argConfigNode.get("mode"));
        LOG.log('d', "DefaultMaskingMode = %s", value);
        return parseMaskingMode(value, 2);
    }

    public int parseMaskingMode(String maskingMode, int defaultVal) {
        if (TextUtils.isEmpty(maskingMode)) {
            LOG.log('w', "Failed to getMaskingMode with empty value");
            return defaultVal;
        }
        // A key missing from KEY_TO_LEVEL maps to null, which selects the default.
        Integer level = SensitiveScreenRules.KEY_TO_LEVEL.get(maskingMode);
        if(level == null){
            LOG.log('w', "Failed to getMaskingMode with %s value", maskingMode);
            return defaultVal;
        }
        else{
            return level;
        }

    }

    public int parseMaskStrategy(String maskStrategy) {
        if (TextUtils.isEmpty(maskStrategy)) {
            LOG.log('w', "Failed to getMaskStrategy with empty value");
            return 0;
        }
        Integer type = SensitiveScreenRules.KEY_TO_TYPE.get(maskStrategy);
        if(type == null){
            LOG.log('w', "Failed to getMaskStrategy with %s value", maskStrategy);
            return 0;
        }
        else{
            return type;
        }
    }

    public static MaskingConfig getInstance() {
        return INSTANCE;
    }

    public final ConfigNode parseConfiguration(String json) throws JSONException {
        Map<String, Object> configuration = JsonUtils.parseJsonMap(json);
        // Nested JSON is resolved before the map is wrapped as a config node.
        JsonUtils.resolveNestedJson(configuration);
        return new MapConfig(configuration, 1);
    }

    public ConfigNode loadConfiguration() {
        try {
            Context context = AppContextHolder.getContext();
            // The application context is used whenever it is available.
            if(context.getApplicationContext() != null){
                context = context.getApplicationContext();
            }
            LOG.log('i', "Creating user configuration from storage");
            String configurationJson = new PreferenceStore(context).getStringOrNull("soltefen_configuration");
            if (!TextUtils.isEmpty(configurationJson)) {
                return parseConfiguration(configurationJson);
            }
            else{
                LOG.log('w', "No Configuration on preference storage");
            }
        }
        catch (Exception exception){
            // Any exception thrown in the try block, a JSONException from parsing included, is
            // logged as a missing context and rethrown as an unchecked exception.
            LOG.log('w', "Context not found");
            throw new GlassboxUnsupportedException("Load configuration from storage - Context not found");
        }
        // Reached only when the stored string is empty or absent.
        return EmptyConfig.getInstance();
    }

    public String getRenderModeName(int type) {
        // An unknown type code gives "draw".
        String keyType = SensitiveScreenRules.TYPE_TO_KEY.get(type);
        if(keyType != null){
            return keyType;
        }else{
            return "draw";
        }
    }

    public String getMaskInputTypeName(int type) {
        Map<Integer, String> typeMap = SensitiveScreenRules.LEVEL_TO_KEY;
        // The lookup uses the level table LEVEL_TO_KEY, and unknown codes give "input".
        if(typeMap.containsKey(type)){
            return typeMap.get(type);
        }
        return "input";
    }

    public final boolean isBooleanTrue(Object booleanObj) {
        // Only Boolean.TRUE matches; the string "true" and null both give false.
        return Boolean.TRUE.equals(booleanObj);
    }
}
