package com.soltefen.mobile.service;

import android.content.Context;
import android.os.Build;

import com.soltefen.mobile.config.ChallengeSource;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.network2.CookieStore;
import com.soltefen.mobile.network2.HttpClient;
import com.soltefen.mobile.network2.HttpClientFactoryImpl;
import com.soltefen.mobile.session.BuildInfo;
import com.soltefen.mobile.viewelement.ServiceLocator;

/**
 * Creates the server requests of a session: an HTTP client (TLS from the app's certificate asset, cookies to
 * the cookie store, challenge header) and the {@link ConfigUploader} using it.
 * Services used: 6 Context, 11 configuration, 15 cookie store, 18 challenge source, 20 payload encryptor.
 */
public class ConfigRequestFactory {

    public static final int HTTP_TIMEOUT_MS = 30000;

    public static ConfigRequest create(Configs.AppInfo appInfo, ServiceLocator services) {
        Context context = services.getService(6);
        CookieStore cookieStore = services.getService(15);
        ChallengeSource challengeSource = services.getService(18);
        ConfigNode preferences = services.getService(11);
        PayloadEncryptor encryptor = services.getService(20);
        HttpClient httpClient = new HttpClientFactoryImpl(userAgent(), cookieStore, context, challengeSource, preferences)
                .createClient(HTTP_TIMEOUT_MS, appInfo.getCert());
        return new ConfigUploader(httpClient, appInfo, new UrlBuilder(), encryptor, appInfo.getSessionId());
    }

    public static String userAgent() {
        return String.format("SoltefenMobile/%s (Android %s; %s)", BuildInfo.VERSION_NAME, Build.VERSION.RELEASE, Build.MODEL);
    }
}
