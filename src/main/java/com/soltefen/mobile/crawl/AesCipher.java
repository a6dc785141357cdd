/*
 * Wraps a pair of ready-initialized javax.crypto Ciphers behind EncryptionHandler. encrypt turns
 * text into UTF-8 bytes, runs them through encryptRaw and returns single-line Base64. decrypt
 * reverses this: Base64 decode, then decryptRaw, then a String. The decrypt cipher may be absent,
 * and decrypt calls then throw. Null input gives null, and cipher or codec failures surface as
 * WrappedRuntimeException.
 */
package com.soltefen.mobile.crawl;

import android.util.Base64;

import com.soltefen.mobile.errors.WrappedRuntimeException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class AesCipher implements EncryptionHandler {
    public final static com.soltefen.mobile.logging.Logger logger = LogFactory.getLogger(AesCipher.class);

    /**
     * Fixes the encoding of text passed to encrypt(String), so the ciphertext does not depend on
     * the device's default charset.
     */
    public final static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Both ciphers must already be initialized in their modes by the caller. Cipher instances are
     * not thread-safe, so concurrent calls on one AesCipher share these objects.
     */
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    /**
     * Only the case where both ciphers are null is rejected; either one alone is accepted, and a
     * missing decrypter makes decrypt calls throw.
     */
    public AesCipher(Cipher encrypter, Cipher decrypter) {
        if (encrypter == null && decrypter == null) {
            throw new NullPointerException("Cipher encryption expected at least an encryption cipher");
        }
        encryptCipher = encrypter;
        decryptCipher = decrypter;
    }

    @Override
    public String encrypt(String input) throws WrappedRuntimeException {
        if (input == null) {
            return null;
        }

        // With a 16-byte-block padded cipher, such as the factories build, a 5-byte string
        // encrypts to 16 bytes, which NO_WRAP encodes as 24 Base64 characters with no line breaks.
        byte[] rawData = encryptRaw(input.getBytes(utf8Charset));
        String encodeBlock;

        try {
            encodeBlock = Base64.encodeToString(rawData, Base64.NO_WRAP);

        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }

        // Logs only the length of the Base64 text, never the text itself.
        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encodeBlock.length());
        return encodeBlock;
    }

    @Override
    public String encrypt(byte[] input) throws WrappedRuntimeException {
        if (input == null) {
            return null;
        }

        byte[] rawData = encryptRaw(input);
        String encodeBlock;

        try {
            encodeBlock = Base64.encodeToString(rawData, Base64.NO_WRAP);

        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }

        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encodeBlock.length());
        return encodeBlock;
    }

    @Override
    public String decrypt(String input) throws WrappedRuntimeException {
        // This check comes before the null check, so decrypt(null) throws instead of returning
        // null when no decrypt cipher exists.
        if (decryptCipher == null) {
            throw new WrappedRuntimeException("Can't decrypt, missing private key");
        }
        if (input == null) {
            return null;
        }
        byte[] inputDecodeBlock;

        try {
            // Must use NO_WRAP to match the encoder; malformed Base64 raises
            // IllegalArgumentException, which is wrapped here.
            inputDecodeBlock = Base64.decode(input, Base64.NO_WRAP);

        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }

        byte[] rowData = decryptRaw(inputDecodeBlock);

        if (rowData == null) {
            logger.log('d', "Failed decrypting data");
            return null;
        }
        String decryptedString = new String(rowData);

        logger.log('d', "Data decrypted. successfully data size %d", decryptedString.length());
        return decryptedString;
    }


    @Override
    public byte[] encryptRaw(byte[] data) throws WrappedRuntimeException {
        if (data == null) {
            return null;
        }
        try {
            logger.log('d', "About to encrypt %d bytes", data.length);
            byte[] encrypted = encryptCipher.doFinal(data);
            // Skips the second log call entirely when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.log('d', "Size before encryption %d; size after encryption %d",
                        data.length, encrypted.length);
            }
            return encrypted;

        } catch (IllegalBlockSizeException | BadPaddingException e) {
            logger.log('e', "failed encrypting %d bytes", data.length);
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public byte[] encryptRaw(String input) throws WrappedRuntimeException {
        if (input == null) {
            return null;
        }
        return encryptRaw(input.getBytes());
    }


    @Override
    public byte[] decryptRaw(byte[] inputData) throws WrappedRuntimeException {
        if (decryptCipher == null) {
            throw new WrappedRuntimeException("Can't decrypt, missing private key");
        }
        if (inputData == null) {
            return null;
        }
        logger.log('d',"About to decrypt %d bytes", inputData.length);


        try {

            return decryptCipher.doFinal(inputData);

        } catch (IllegalBlockSizeException | BadPaddingException e) {
            logger.log('e', "failed decrypting %d bytes", inputData.length);
            throw new WrappedRuntimeException(e);
        }
    }
}
