/*
 * Contract for string encryption and decryption; the overloads differ in salt, secret, iv,
 * iteration and mode parameters.
 */
package com.soltefen.mobile.service;

public interface StringTransformer {

    String decrypt(String cipherText, String encryptionSalt);

    String decrypt(String cipherText, String salt, String iv, int keys, boolean rsa);

    String encrypt(String salt, String secret);

    String encrypt(String clearText, String salt, String secret, boolean merge);

    String encrypt(String clearText, String salt, String secret, int iterations, boolean strong);
}
