package com.soltefen.mobile.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value object which holds essential information for the SDK running.
 */
public class SessionConfig implements Configs.AppInfo, Parcelable {

    /**
     * The class logger
     */
    public static final Logger LOG = LogFactory.getLogger(Configs.AppInfo.class);

    /**
     * This is the init-parameter key holding the user properties JSON object.
     */
    public static final String USER_PROPERTIES_KEY = "userProperties";

    /**
     * The application's tokens, the first is the primary one and the second an optional backup one
     */
    public final List<String> tokens;
    /**
     * The intended base url for config retrieval
     */
    public final String configUrl;

    /**
     * Indicates whether the sdk works against and internal or customer facing server.
     */
    public final boolean internalConfig;

    /**
     * The Application's id
     */
    public final String appId;

    /**
     * Primary agent metadata
     */
    public ConcurrentHashMap<String, String> primaryMetadata = new ConcurrentHashMap<>();

    /**
     * Secondary agent metadata to be used alongside the primary
     */
    public ConcurrentHashMap<String, String> secondaryMetadata = new ConcurrentHashMap<>();

    /**
     * Identifier for the session
     */
    public String sessionId;

    public String deviceId;

    public final boolean sessionizingDisabled;

    /**
     * The application's certificate
     */
    public final String cert;

    /**
     * User properties
     */
    public final JSONObject userProperties;

    /**
     * Instantiates a new SessionConfig.
     *
     * @param token                The App's public token.
     * @param appId                The App's id
     * @param configUrl            The base url intended for accessing the server.
     * @param internalConfig       indicates whether this is an internal SDK
     * @param sessionId            The identifier of the current session
     * @param deviceId             The identifier of the device belonging to the current installation
     * @param cert                 The application's certificate
     * @param disableNewSessionizing disables/enables the new sessionizing feature
     * @param userProperties an optional JSONObject containing user properties to be added to session updates
     */
    public SessionConfig(String token, String appId, String configUrl,
                         boolean internalConfig, String sessionId, String deviceId, String cert, 
                         boolean disableNewSessionizing, JSONObject userProperties) {
        // The singleton is immutable; the main constructor copies it into a mutable list.
        this(Collections.singleton(token), appId, configUrl, internalConfig, sessionId, deviceId, cert,
                disableNewSessionizing, userProperties);
    }

    public SessionConfig(Collection<String> tokens, String appId, String configUrl, boolean internalConfig,
                         String sessionId, String deviceId, String cert, boolean disableNewSessionizing,
                         JSONObject userProperties) {
        // The copy must stay a mutable list, because setBackupToken inserts at and removes from
        // index 1.
        this.tokens = new ArrayList<>(tokens);
        this.userProperties = userProperties;
        this.configUrl = configUrl;
        this.internalConfig = internalConfig;
        this.appId = appId;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.cert = cert;
        this.sessionizingDisabled = disableNewSessionizing;
    }

    /**
     * Generates an SDK entry point context from the incoming initialization parameters
     * @param params initialization parameters
     * @param sessionId the identifier of the current session
     * @return a new context
     */
    public static Configs.AppInfo fromParams(InitParameters params, String sessionId) {
        // The public token comes from the "url" parameter, and the config URL falls back to it.
        String pubToken = (String) params.get("url");
        String configUrl = params.getOrDefault("applicationConfigUrl", pubToken);
        boolean isInternal = params.getOrDefault("isInternalConfig", Boolean.FALSE);
        String appid = (String) params.get("appid");
        boolean disableNewSessioning = params.getOrDefault("disableNewSessionizing", Boolean.FALSE);
        String cert = (String) params.get("cert");
        // When no user properties are passed, a fresh object is used. When they are passed, the
        // CUID is put into the caller's own object.
        JSONObject userProperties = params.getOrDefault(USER_PROPERTIES_KEY, new JSONObject());
        Object cuid = params.get(CUID_KEY);
        if (cuid != null) {
            try {
                userProperties.put(CUID_KEY, cuid);
            } catch (JSONException e) {
                LOG.log('w', "Could not add the CUID to the user properties", e);
            }
        }

        // The device id starts as null and is set later through setDeviceId.
        return new SessionConfig(pubToken, appid, configUrl, isInternal, sessionId, null, cert,
                disableNewSessioning, userProperties);
    }

    /**
     * @return the logger object
     */
    public static Logger getLogger() { return LOG; }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getCert() {
        return cert;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackupToken(String backupPublicToken) {
        // A non-null backup is inserted at index 1 and shifts any earlier backup back, so [a, b]
        // followed by setBackupToken(c) gives [a, c, b]. Null removes index 1 only when a backup
        // exists.
        if (backupPublicToken != null) {
            tokens.add(1, backupPublicToken);
        } else if (tokens.size() > 1) {
            tokens.remove(1);
        }
    }

    /**
     * Adds entries to the primary or the secondary metadata
     *
     * @param map    the entries to add
     * @param append {@code true} for the primary metadata, {@code false} for the secondary one
     */
    public synchronized void addMetadata(Map<String, String> map, boolean append) {
        // A null map, or one with null keys or values, makes putAll throw; that exception is
        // logged and not rethrown.
        try {
            if (append) {
                primaryMetadata.putAll(map);
            }
            else {
                secondaryMetadata.putAll(map);
            }
        }
        catch (Exception e) {
            LOG.log('e',"Exception while appending tokens to agent metadata", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToken() {
        // Index 0 is the primary token. An empty token collection makes this throw.
        return tokens.get(0);
    }

    /**
     * @param sessionId set the current session id to be appended to data being sent on upload
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        // New maps are created instead of clearing the old ones, so anyone holding the previous
        // maps keeps the previous session's entries. A null secondary map stays null.
        primaryMetadata = new ConcurrentHashMap<>();
        secondaryMetadata = secondaryMetadata != null ? new ConcurrentHashMap<>() : null;
    }

    @Override
    public JSONObject getUserProperties() { return userProperties; }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getUrlParameters() {
        // Values go through String.valueOf, so nested objects become JSON text. The result is
        // empty when userProperties is null.
        Map<String, String> params = new HashMap<>();
        if (userProperties != null) {
            Iterator<String> keys = userProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, String.valueOf(userProperties.opt(key)));
            }
        }
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthId() {
        return appId;
    }

    /**
     * @param deviceId set the current deviceId to be appended to data being sent on upload
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfigUrl() {
        return configUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternalConfig() {
        return internalConfig;
    }

    @Override
    public boolean equals(Object o) {
        // sessionId and appId must be non-null, since they are dereferenced directly. User
        // properties are compared by their JSON text.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionConfig that = (SessionConfig) o;

        if (internalConfig != that.internalConfig) return false;
        if (sessionizingDisabled != that.sessionizingDisabled) return false;
        if (!tokens.equals(that.tokens)) return false;
        if (configUrl != null ? !configUrl.equals(that.configUrl) : that.configUrl != null)
            return false;
        if (!sessionId.equals(that.sessionId)) return false;
        if (deviceId != null ? !deviceId.equals(that.getDeviceId()) : that.deviceId != null) return false;
        if (userProperties != null ? !userProperties.toString().equals(that.getUserProperties().toString()) : that.userProperties != null)
            return false;
        if (!appId.equals(that.appId)) return false;
        if (primaryMetadata != null ? !primaryMetadata.equals(that.primaryMetadata) : that.primaryMetadata != null)
            return false;
        if (secondaryMetadata != null ? !secondaryMetadata.equals(that.secondaryMetadata) : that.secondaryMetadata != null)
            return false;
        return cert != null ? cert.equals(that.cert) : that.cert == null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getPrimaryMetadata() { return primaryMetadata; }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getSecondaryMetadata() {
        return secondaryMetadata;
    }

    @Override
    public int hashCode() {
        // userProperties is left out here but kept in equals. Equal objects still produce equal
        // hashes.
        int result = tokens.hashCode();
        result = 31 * result + (configUrl != null ? configUrl.hashCode() : 0);
        result = 31 * result + (internalConfig ? 1 : 0);
        result = 31 * result + (sessionizingDisabled ? 1 : 0);
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + appId.hashCode();
        result = 31 * result + (primaryMetadata != null ? primaryMetadata.hashCode() : 0);
        result = 31 * result + (secondaryMetadata != null ? secondaryMetadata.hashCode() : 0);
        result = 31 * result + (cert != null ? cert.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBackupToken() {
        // Returns null when only the primary token exists.
        return (tokens.size() > 1) ? tokens.get(1) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAppId() {
        return appId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isSessionizingDisabled() {
        return sessionizingDisabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //tokens list
        dest.writeStringList(tokens);
        //appId
        dest.writeString(appId);
        //userProperties
        dest.writeString(userProperties.toString());
        //configUrl
        dest.writeString(configUrl);
        //internalConfig
        dest.writeByte((byte) (internalConfig ? 1 : 0));
        //sessionId
        dest.writeString(sessionId);
        //deviceId
        dest.writeString(deviceId);
        //cert
        dest.writeString(cert);

        // The field order here must match createFromParcel exactly. userProperties must be
        // non-null, since toString() is called on it.
        dest.writeByte((byte) (sessionizingDisabled ? 1 : 0));

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry: primaryMetadata.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(bundle);
        // The secondary metadata is written only when a backup token exists. Without one, it is
        // dropped, and the reader uses the same condition to stay aligned.
        if (tokens.size() > 1) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry: secondaryMetadata.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            dest.writeBundle(bundle);
        }
    }

    public static final Parcelable.Creator<SessionConfig> CREATOR
            = new Parcelable.Creator<SessionConfig>() {
        public SessionConfig createFromParcel(Parcel in) {
            //tokens
            List<String> tokens = new ArrayList<>();
            // Reads happen in the same order as writeToParcel; any change has to be made on both
            // sides.
            in.readStringList(tokens);
            //appId
            String appId = in.readString();
            //userProperties
            JSONObject userProperties;
            try {
                String userPropertiesStr = in.readString();
                // Unreadable user properties fall back to an empty object rather than failing the
                // unparcel.
                userProperties = new JSONObject(userPropertiesStr);
            } catch (JSONException e) {
                getLogger().log('e', "can't read user properties", e);
                userProperties = new JSONObject();
            }
            //configUrl
            String configUrl = in.readString();
            //internalConfig
            boolean internalConfig = in.readByte() != 0;
            //sessionId
            String sessionId = in.readString();
            //deviceId
            String deviceId = in.readString();
            //cert
            String cert = in.readString();

            //disableNewSessionizing
            boolean disableNewSessionizing = in.readByte() != 0;

            SessionConfig config = new SessionConfig(tokens, appId, configUrl, internalConfig, sessionId,
                    deviceId, cert, disableNewSessionizing, userProperties);
            // The creator's own class loader is used to read the bundle.
            Bundle bundle = in.readBundle(getClass().getClassLoader());
            if (bundle != null) {
                config.addMetadata(bundleToMap(bundle), true);
            }
            // This condition must match the writer's, or the reads fall out of step.
            if (tokens.size() > 1) {
                bundle = in.readBundle(getClass().getClassLoader());
                if (bundle != null) {
                    config.addMetadata(bundleToMap(bundle), false);
                }
            }
            return config;
        }

        public SessionConfig[] newArray(int size) {
            return new SessionConfig[size];
        }

        public final Map<String, String> bundleToMap(Bundle bundle) {
            HashMap<String, String> map = new HashMap<>();
            Collection<String> keys = bundle.keySet();
            for (String key : keys) {
                // getString returns null for non-string values, which then makes addMetadata log
                // and skip the map.
                map.put(key, bundle.getString(key));
            }
            return map;
        }
    };
}
