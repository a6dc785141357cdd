/*
 * Keeps one shared map of encryption groups to key strings. For each group, it registers a cipher
 * built on a fresh key from CipherRegistry and stores that key, encrypted with a cipher made from
 * the group's key string, in the config node under encryptedKey_<group>. As a FeatureSource, it
 * receives configuration through load, which rebuilds the groups from defaults plus
 * sensitiveData.groups and regenerates the keys when the groups change or the version is 1.
 * getKeyAndHandler, getAllKeys and encrypt first call ensureKeysLoaded, which restores the
 * defaults and keys when either required group is missing. These methods and load are synchronized
 * on the instance.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.soltefen.mobile.crawl.EncryptionHandler;
import com.soltefen.mobile.crawl.CipherRegistry;
import com.soltefen.mobile.errors.KeySetupException;
import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PayloadEncryptor implements FeatureSource {
    public static final String DEFAULT_ENC_GROUP = "default-enc";
    public static final Logger LOG = LogFactory.getLogger(PayloadEncryptor.class);
    public static final String NAME_FIELD = "name";
    public static final String KEY_FIELD = "key";
    // DER-encoded default RSA public key
    public static final byte[] DEFAULT_PUBLIC_KEY = new byte[]{};
    // Base64 text of the default encryption public key
    public static final byte[] DEFAULT_ENC_VALUE = new byte[]{};
    public static final String PAYLOAD_GROUP_KEY = "payloadGroup";
    /**
     * The shared instance created lazily by getInstance; fromConfig loads into it as well.
     */
    public static PayloadEncryptor instance;
    /**
     * Maps each group name to its key string; after putDefaults or loadGroupKeys, it holds at
     * least payloadGroup and default-enc.
     */
    public Map<String, String> groupKeys = new HashMap<>();
    public ConfigNode config = EmptyConfig.getInstance();

    /**
     * Every call loads into the same singleton, so the most recent configuration determines the
     * state all callers see.
     */
    public static PayloadEncryptor fromConfig(ConfigNode config) {
        PayloadEncryptor instance = getInstance();
        instance.load(config);
        return instance;
    }


    public static PayloadEncryptor getInstance() {
        if (instance == null) {
            synchronized (PayloadEncryptor.class) {
                if (instance == null) {
                    instance = new PayloadEncryptor();
                }
            }
        }
        return instance;
    }


    /**
     * The key is the wrapped key string that generateGroupKey stored in config; the handler is
     * null when the group is unknown.
     */
    public synchronized Pair<String, EncryptionHandler> getKeyAndHandler(String group) {
        ensureKeysLoaded();
        String key = (String) config.get(encryptedKeyName(group));
        EncryptionHandler handler = getHandler(group);
        return new Pair<>(key, handler);
    }

    public final void ensureKeysLoaded() {
        // Rebuilds from the current config when either required group is missing, as after reset.
        if (groupKeys.isEmpty() ||
                !groupKeys.containsKey(PAYLOAD_GROUP_KEY) ||
                !groupKeys.containsKey(DEFAULT_ENC_GROUP)) {
            groupKeys.clear();
            putDefaults(config, groupKeys);
            generateAllKeys();
        }
        if (groupKeys.isEmpty()) {
            throw new IllegalStateException("Encryption methods not supported at this stage.");
        }
    }


    @Override
    public synchronized void load(ConfigNode config) {
        Map<String, String> newGroupKeys = new HashMap<>();
        loadGroupKeys(config, newGroupKeys);
        // sameContents returns false when either map is empty, so the first load always
        // regenerates. An unchanged group set keeps the existing config and ciphers unless the
        // version is 1.
        if (!sameContents(groupKeys, newGroupKeys) || config.getVersion() == 1) {
            this.config = config;
            groupKeys = newGroupKeys;
            generateAllKeys();
        }
    }

    public final void putDefaults(ConfigNode config, Map<String, String> groupKeys) {
        // The payload key comes from encryptionPublicKey; otherwise from sdkId, when
        // resolvePublicKeyPersistency is true; otherwise from the built-in default, Base64-encoded
        // without line breaks.
        String payloadKey = (String) (config.get(ConfigManager.ENCRYPTION_PUBLIC_KEY_KEY));
        if (payloadKey == null) {
            if (config.getOrDefault(ConfigManager.RESOLVE_PUBLIC_KEY_PERSISTENCY_KEY, Boolean.FALSE)) {
                payloadKey = config.getValueOrDefault(ConfigManager.SDK_ID_KEY, Base64.encodeToString(DEFAULT_PUBLIC_KEY, Base64.NO_WRAP));
            } else {
                payloadKey = Base64.encodeToString(DEFAULT_PUBLIC_KEY, Base64.NO_WRAP);
            }
        }
        groupKeys.put(PAYLOAD_GROUP_KEY, payloadKey);
        groupKeys.put(DEFAULT_ENC_GROUP, new String(DEFAULT_ENC_VALUE));
    }

    /**
     * True only for non-empty maps of equal size in which every entry matches; for example, {a=1}
     * and {a=1} match, while {a=1} and {a=2} do not.
     */
    public final boolean sameContents(Map<String, String> first, Map<String, String> second) {
        if (CollectionUtils.isEmptyMap(first) || CollectionUtils.isEmptyMap(second)) {
            return false;
        }
        if (first.size() == second.size()) {
            for (Map.Entry<String, String> entry : first.entrySet()) {
                if (!entry.getValue().equals(second.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when no handler is given, and accepts only byte[] or String data; any other
     * type throws IllegalArgumentException.
     */
    public synchronized byte[] encrypt(Object data, EncryptionHandler enc) {
        ensureKeysLoaded();
        if (enc == null) {
            return null;
        }
        if (data instanceof byte[]) {
            return enc.encryptRaw((byte[]) data);
        } else if (data instanceof String) {
            return enc.encryptRaw(((String) data));
        } else {
            throw new IllegalArgumentException(String.format("data type %s isn't supported for encryption", data.getClass().getSimpleName()));
        }
    }

    /**
     * For example, group "pii" maps to "encryptedKey_pii".
     */
    public final String encryptedKeyName(String groupName) {
        return ConfigManager.ENCRYPTED_KEY_KEY + "_" + groupName;
    }

    /**
     * Clears the target, adds the defaults, then adds each group with a non-empty name and key; a
     * configured group named payloadGroup or default-enc replaces its default.
     */
    public final void loadGroupKeys(ConfigNode config, Map<String, String> existingKeys) {
        existingKeys.clear();
        putDefaults(config, existingKeys);
        ConfigNode sensitiveData = config.subConfig("sensitiveData");
        Collection<Map<String, String>> groups = sensitiveData.getCollectionOrDefault("groups",
                Collections.<Map<String, String>>emptyList());
        for (Map<String, String> groupData : groups) {
            String groupName = String.valueOf(groupData.get(NAME_FIELD));
            String groupKey = groupData.get(KEY_FIELD);
            if (!TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(groupKey)) {
                existingKeys.put(groupName, groupKey);
            }
        }
    }

    public final EncryptionHandler getHandler(String group) {
        // Handlers are looked up in CipherRegistry by group name, but only for groups currently in
        // groupKeys.
        if (groupKeys.containsKey(group)) {
            return CipherRegistry.getCipher(group, 1, null, null);
        } else {
            LOG.log('e', "Could get EncryptionHandler for group %s", group);
        }
        return null;
    }

    public void reset() {
        // Clears all state; the next load repopulates it, because an empty groupKeys never matches
        // the new groups.
        config = null;
        groupKeys.clear();
    }

    public final EncryptionHandler createHandler(String groupName) {
        return CipherRegistry.getCipher(groupName, 1, null, null);
    }

    public Pair<String, EncryptionHandler> getPayloadKeyAndHandler() {
        return getKeyAndHandler(PAYLOAD_GROUP_KEY);
    }

    /**
     * The wrapped key is written into config so that getKeyAndHandler and getAllKeys can return
     * it. WrappedRuntimeException is rethrown, and KeySetupException is wrapped and thrown. Other
     * exceptions are only logged, so generateAllKeys continues and this group has no stored key.
     */
    public final void generateGroupKey(String group) {
        try {
            String base64EncGroupKey = groupKeys.get(group);
            byte[] symmetricKey = CipherRegistry.getEncodedKey(2, null);
            EncryptionHandler aesCipher = CipherRegistry.getCipher(1, null, Base64.encodeToString(symmetricKey, Base64.NO_WRAP));
            CipherRegistry.putCipher(group, 1, aesCipher);
            EncryptionHandler wrapper = CipherRegistry.getCipher(3, null, base64EncGroupKey);
            String wrappedKey = wrapper.encrypt(symmetricKey);
            config.put(encryptedKeyName(group), wrappedKey);
        } catch (WrappedRuntimeException e) {
            LOG.log('e', "Encryption exception while trying to generate aes encryption key using provided configuration key.", e);
            throw e;
        } catch (KeySetupException ex) {
            LOG.log('e', "Error setting up data protector instance using public key %s", ex, config.getOrDefault(ConfigManager.ENCRYPTION_PUBLIC_KEY_KEY, "NULL"));
            throw new WrappedRuntimeException(String.format("Could not encrypt data, caused by: %s ", ex.getMessage()));
        } catch (Exception e) {
            LOG.log('e', "Error setting up data protector instance using public key %s", e, config.getOrDefault(ConfigManager.ENCRYPTION_PUBLIC_KEY_KEY, "NULL"));
        }
    }


    /**
     * Skips the payload group. Each other group adds "group_key" when a wrapped key exists, and
     * these parts are joined with "_"; because they come from a HashSet, their order is
     * unspecified. Handlers are returned per group.
     */
    public synchronized Pair<String, Map<String, EncryptionHandler>> getAllKeys() {
        ensureKeysLoaded();
        Set<String> keysSet = new HashSet<>();
        Map<String, EncryptionHandler> enc = new HashMap<>();
        for (String group : groupKeys.keySet()) {
            if (PAYLOAD_GROUP_KEY.equals(group)) {
                // skip payload key
                continue;
            }
            String key = (String) config.get(encryptedKeyName(group));
            if (!TextUtils.isEmpty(key)) {
                keysSet.add(group + "_" + key);
            }
            EncryptionHandler cipher = getHandler(group);
            if (cipher != null) {
                enc.put(group, cipher);
            }

        }
        return new Pair<>(TextUtils.join("_", keysSet), enc);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }

    /**
     * Covers every group, including payloadGroup, so all of them get a registered cipher and a
     * stored wrapped key.
     */
    public final void generateAllKeys() {
        for (String group : groupKeys.keySet()) {
            generateGroupKey(group);
        }
    }
}
