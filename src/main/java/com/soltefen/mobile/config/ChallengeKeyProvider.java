/*
 * Supplies a challenge key from a ConfigNode. When none is stored, it derives one by passing
 * "GB-AUTH-" plus the auth id to encrypt on a cipher that CipherRegistry builds from the
 * configured "key". It then writes the result back under "challengeKey", so later calls read it
 * instead of encrypting again.
 */
package com.soltefen.mobile.config;

import android.content.Context;

import com.soltefen.mobile.crawl.CipherRegistry;
import com.soltefen.mobile.service.Configs.AppInfo;

/**
 * Provides the challenge key, deriving and storing it from the configured key when it is missing.
 */
public class ChallengeKeyProvider implements ChallengeSource {

    public final ConfigNode settings;
    public final Context context;
    public final AppInfo authProvider;

    public ChallengeKeyProvider(ConfigNode settings, Context context, AppInfo authProvider) {
        this.settings = settings;
        this.context = context;
        this.authProvider = authProvider;
    }

    @Override
    public String provideChallengeKey() {
        final String challengeKey = (String) settings.get("challengeKey");
        if (challengeKey != null) {
            return challengeKey;
        }

        final String key = (String) settings.get("key");
        // Without a stored key or an AppInfo, nothing is written and null is returned, so every
        // later call tries the derivation again.
        if (null != key && authProvider != null) {
            final String generatedKey = CipherRegistry.getCipher(4, context, key)
                    .encrypt(String.format("GB-AUTH-%s", authProvider.getAuthId()));
            settings.put("challengeKey", generatedKey);
            return generatedKey;
        }
        return null;
    }
}
