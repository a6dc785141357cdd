package com.soltefen.mobile.crawl;

import android.content.Context;

/**
 * Creates the cipher of one algorithm of {@link CipherRegistry} from a base64 key, and encodes keys.
 */
public interface CipherFactory {

    EncryptionHandler createCipherPair(Context context, String encodedKey);

    byte[] getEncodedKey(String key);
}
