package com.soltefen.mobile.crawl;

import com.soltefen.mobile.errors.WrappedRuntimeException;

/**
 * String-to-string and raw byte methods return their input unchanged. The two overloads that
 * switch between String and byte[] return null rather than converting.
 */
public class NoOpCipher implements EncryptionHandler {
    @Override
    public String encrypt(String data) {
        return data;
    }

    @Override
    public String encrypt(byte[] data) throws WrappedRuntimeException {
        return null;
    }

    @Override
    public String decrypt(String data)  {
        return data;
    }

    @Override
    public byte[] encryptRaw(byte[] data) {
        return data;
    }

    @Override
    public byte[] encryptRaw(String data) throws WrappedRuntimeException {
        return null;
    }

    @Override
    public byte[] decryptRaw(byte[] data){
        return data;
    }


}
