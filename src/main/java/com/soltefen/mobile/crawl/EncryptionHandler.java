package com.soltefen.mobile.crawl;

import com.soltefen.mobile.errors.WrappedRuntimeException;

public interface EncryptionHandler {

    String encrypt(String data) throws WrappedRuntimeException;

    String encrypt(byte[] data) throws WrappedRuntimeException;

    String decrypt(String data) throws WrappedRuntimeException;

    byte [] encryptRaw(byte[] data) throws WrappedRuntimeException;

    byte [] encryptRaw(String data) throws WrappedRuntimeException;

    byte [] decryptRaw(byte[] data) throws WrappedRuntimeException;
}
