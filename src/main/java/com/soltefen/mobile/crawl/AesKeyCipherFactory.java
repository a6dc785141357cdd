/*
 * Builds AesCipher instances from an AES key given as a Base64 string. The encrypt cipher is
 * always created; the decrypt cipher is created only when the factory was constructed with true,
 * otherwise the resulting AesCipher throws on decrypt. Key-setup failures are logged and rethrown
 * wrapped.
 */
package com.soltefen.mobile.crawl;

import android.content.Context;
import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyCipherFactory implements CipherFactory {

    public static final Logger logger = LogFactory.getLogger(AesKeyCipherFactory.class);

    /**
     * Chosen once at construction and applied to every pair this factory creates.
     */
    public final boolean decryptionEnabled;

    public AesKeyCipherFactory(boolean returnDecryptionCipher) {
        decryptionEnabled = returnDecryptionCipher;
    }

    @Override
    public EncryptionHandler createCipherPair(Context context, String encodedKey) {
        Cipher encryptCipher;
        Cipher decryptCipher = null;
        try {
            SecretKey secretKey = deriveKey(encodedKey);
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            if (decryptionEnabled) {
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            }
            // returning a new AES Cipher each time
        } catch (GeneralSecurityException e) {
            logger.log('e', "Failed creating AES Cipher encryption object", e);
            throw new WrappedRuntimeException(e);
        }

        return new AesCipher(encryptCipher, decryptCipher);
    }


    @Override
    public byte[] getEncodedKey(String publickey) {
        // Returns the raw key bytes decoded from the Base64 argument, the same bytes
        // createCipherPair keys its ciphers with.
        return deriveKey(publickey).getEncoded();
    }

    /**
     * Flag 0 is Base64.DEFAULT. For example, a 24-character string ending in "==" decodes to 16
     * bytes, giving AES-128. Lengths other than 16, 24 or 32 fail in Cipher.init, which
     * createCipherPair wraps, while bad Base64 throws IllegalArgumentException straight through.
     */
    public final SecretKey deriveKey(String key) {
        byte[] keyBytes = Base64.decode(key, 0);
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }
}
