/*
 * Abstract factory that always builds AesCipher with both encrypt and decrypt ciphers, keyed by
 * whatever the subclass returns from loadKey for the context. The encodedKey argument is ignored.
 * generateRandomKey supplies fresh 128-bit keys for subclasses and for getEncodedKey.
 */
package com.soltefen.mobile.crawl;

import android.content.Context;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class RandomKeyCipherFactory implements CipherFactory {

    public final static Logger logger = LogFactory.getLogger(RandomKeyCipherFactory.class);

    /**
     * Creates the cipher pair from the key loaded for the given context.
     */
    @Override
    public EncryptionHandler createCipherPair(Context context, String encodedKey) {
        // The key is loaded before the try, so anything loadKey throws propagates directly to the
        // caller.
        SecretKey secretKey = loadKey(context);
        Cipher encryptCipher = null;
        Cipher decryptCipher = null;
        try {
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (GeneralSecurityException e) {
            logger.log('e', "Failed creating AES Cipher encryption object using rolled key", e);
        }
        return new AesCipher(encryptCipher, decryptCipher);
    }

    public abstract SecretKey loadKey(Context context);

    /**
     * Sixteen SecureRandom bytes give a 128-bit AES key; a new SecureRandom is created on each
     * call.
     */
    public SecretKey generateRandomKey() {
        SecureRandom random = new SecureRandom();
        byte keyGenerationBytes[] = new byte[16];
        random.nextBytes(keyGenerationBytes);
        return new SecretKeySpec(keyGenerationBytes, "AES");
    }

    @Override
    public byte[] getEncodedKey(String publicKey) {
        return generateRandomKey().getEncoded();
    }
}
