package com.soltefen.mobile.crawl;

import android.content.Context;
import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Key loader that takes in a key definition and loads it as either a public or private RSA key.
 */
public class RsaCipherFactory implements CipherFactory {

    public static final Logger LOGGER = LogFactory.getLogger(RsaCipherFactory.class);

    /**
     * Base for all RSA algorithm names.
     */
    public static final String TRANSFORM_FORMAT = "RSA/ECB/%s";

    /**
     * Padding designation for PKCS#1.
     */
    public static final String PKCS1_PADDING = "PKCS1Padding";

    /**
     * Optimal Asymmetric Encryption Padding (OAEP).
     */
    public static final String OAEP_PADDING = "OAEPPadding";

    /**
     * OAEP parameters: SHA-1 digest with MGF1 over SHA-1.
     */
    public static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    public final boolean usePublicKey;
    public final String padding;

    public RsaCipherFactory(boolean usePublicKey, String padding) {
        this.usePublicKey = usePublicKey;
        this.padding = padding;
    }

    public static Key loadKey(String keyData, boolean usePublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyDataAsBytes = Base64.decode(keyData, Base64.DEFAULT);
        EncodedKeySpec encodedKeySpec = toKeySpec(keyDataAsBytes, usePublic);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return usePublic ? keyFactory.generatePublic(encodedKeySpec) : keyFactory.generatePrivate(encodedKeySpec);
    }

    public static EncodedKeySpec toKeySpec(byte[] keyDataAsBytes, boolean usePublic) {
        EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(keyDataAsBytes);
        if (usePublic) {
            encodedKeySpec = new X509EncodedKeySpec(keyDataAsBytes);
        }

        return encodedKeySpec;
    }

    public static Cipher createCipher(int mode, Key key, String padding) {
        try {
            String desiredEncryption = String.format(TRANSFORM_FORMAT, padding);
            Cipher rsaCipher = Cipher.getInstance(desiredEncryption);
            if (OAEP_PADDING.equals(padding)) {
                rsaCipher.init(mode, key, OAEP_PARAMS);
                return rsaCipher;
            }

            if (PKCS1_PADDING.equals(padding)) {
                rsaCipher.init(mode, key);
                return rsaCipher;
            }

            throw new WrappedRuntimeException(String.format("Unknown padding scheme %s", padding));
        } catch (GeneralSecurityException e) {
            LOGGER.log('e', "Failed creating Cipher encryption object %s", e.getMessage());
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public EncryptionHandler createCipherPair(Context context, String keyString) {
        try {

            Key key = loadKey(keyString, usePublicKey);
            if (usePublicKey) {
                Cipher encryptionCipher = createCipher(Cipher.ENCRYPT_MODE, key, padding);
                return new AesCipher(encryptionCipher, null);
            }

            Cipher encryptionCipher = createCipher(Cipher.ENCRYPT_MODE, key, padding);
            Cipher decryptionCipher = createCipher(Cipher.DECRYPT_MODE, key, padding);
            return new AesCipher(encryptionCipher, decryptionCipher);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOGGER.log('e', "Exception %s when trying to generate public RSA key", e.getMessage());
            throw new WrappedRuntimeException("Could not init encryption keys");
        }
    }

    @Override
    public byte[] getEncodedKey(String keyString) {
        try {
            return loadKey(keyString, usePublicKey).getEncoded();
        } catch (GeneralSecurityException e) {
            // the key payload itself is not logged, it may be a private key
            LOGGER.log('e', "Could not initialize key type %s"
                    , usePublicKey ? "PUBLIC" : "PRIVATE");
            return new byte[0];
        }
    }
}
