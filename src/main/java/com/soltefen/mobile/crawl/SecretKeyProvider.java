package com.soltefen.mobile.crawl;

import android.content.Context;

import javax.crypto.SecretKey;

/**
 * Supplies a newly generated key instead of loading one.
 */
public class SecretKeyProvider extends RandomKeyCipherFactory {


	@Override
	public SecretKey loadKey(Context context) {
		return generateRandomKey();
	}
}
