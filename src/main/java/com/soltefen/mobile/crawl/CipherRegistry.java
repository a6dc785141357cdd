package com.soltefen.mobile.crawl;

import android.content.Context;

import com.soltefen.mobile.errors.WrappedRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one factory per algorithm code and caches one handler per group and code. DESCRIPTIONS
 * uses the same codes, so a code added here needs an entry there for the null-key error text.
 */
public class CipherRegistry {

    public static final Map<Integer, String> DESCRIPTIONS = new HashMap<Integer, String>();
    public static final CipherRegistry INSTANCE = new CipherRegistry();

    static {
        DESCRIPTIONS.put(1, "Symmetric AES Algorithm Generator from provided key");
        DESCRIPTIONS.put(5, "Symmetric AES Algorithm Generator from provided key, support decryption");
        DESCRIPTIONS.put(2, "Symmetric AES key Generator");
        DESCRIPTIONS.put(3, "Symmetric RSA Algorithm Generator from public key");
        DESCRIPTIONS.put(4, "Symmetric RSA Algorithm Generator from private key");
    }

    public final Map<Integer, CipherFactory> factories;
    public final Map<String, Map<Integer, EncryptionHandler>> cipherCache;


    public CipherRegistry() {
        factories = new HashMap<Integer, CipherFactory>();
        factories.put(1, new AesKeyCipherFactory(false));
        factories.put(5, new AesKeyCipherFactory(true));
        factories.put(2, new SecretKeyProvider());
        factories.put(3, new RsaCipherFactory(true, "PKCS1Padding"));
        factories.put(4, new RsaCipherFactory(false, "PKCS1Padding"));
        cipherCache = new HashMap<String, Map<Integer, EncryptionHandler>>();
    }

    public static void clearCache() {
        INSTANCE.cipherCache.clear();
    }

    /**
     * Bypasses the cache, so every call builds a new handler from the given key.
     */
    public static EncryptionHandler getCipher(int algorithm, Context context, String key) throws WrappedRuntimeException {
        return INSTANCE.createCipher(algorithm,  context, key);
    }

    public static EncryptionHandler getCipher(String group, int algorithm, Context context, String key) throws WrappedRuntimeException {
        return INSTANCE.lookupCipher(group, algorithm,  context, key);
    }

    public static void putCipher(String group, int algorithm, EncryptionHandler cipher){
        INSTANCE.storeCipher(group, algorithm, cipher);
    }

    public static byte[] getEncodedKey(int algorithm, String key) {
        return INSTANCE.encodeKey(algorithm, key);
    }

    public final EncryptionHandler createCipher(int algorithm, Context context, String key){
        return factories.get(algorithm).createCipherPair(context, key);
    }

    /**
     * A cached handler for this group and code is returned as is, and key and context are ignored.
     * A changed key only takes effect after clearCache or putCipher.
     */
    public final EncryptionHandler lookupCipher(String group, int algorithm, Context context, String key){
        if (!factories.containsKey(algorithm)) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algorithm));
        }
        Map<Integer, EncryptionHandler> cipherList = cipherMapFor(group);

        EncryptionHandler cipher = cipherList.get(algorithm);
        if (cipher == null) {
            // algorithms 1, 3 and 4 cannot be created without a key
            if (key == null && (1 == algorithm || 3 == algorithm || 4 == algorithm)) {
                throw new NullPointerException(
                        String.format("Algorithm %s require a key which was not provided",
                                                                          DESCRIPTIONS.get(algorithm)));
            }
            // Only the first miss per group and code reaches the factory. Codes 2 and 5 may be
            // created with a null key.
            cipher = createCipher(algorithm, context, key);
            cipherList.put(algorithm, cipher);
        }

        return cipher;
    }

    /**
     * Creates and registers an empty map on first use, so the group entry exists even if no
     * handler is ever stored in it.
     */
    public final Map<Integer, EncryptionHandler> cipherMapFor(String group) {
        Map<Integer,EncryptionHandler> cipherList = cipherCache.get(group);
        if (cipherList == null) {
            cipherList = new HashMap<Integer, EncryptionHandler>();
            cipherCache.put(group, cipherList);
        }
        return cipherList;
    }

    /**
     * Replaces any handler already cached for this group and code.
     */
    public final void storeCipher(String group, int algorithm, EncryptionHandler cipher){
        cipherMapFor(group).put(algorithm, cipher);
    }

    public final byte[] encodeKey(int algorithm, String key) {
        CipherFactory factory = factories.get(algorithm);
        if (factory == null) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algorithm));
        }
        return factory.getEncodedKey(key);
    }
}
