/*
 * Builds HttpClientImpl instances that share one user agent, cookie store, challenge source and
 * preference node. Each createClient call makes a new ClientConfig and a new client, so a
 * challenge key cached inside one client is not shared with clients from other calls.
 */
package com.soltefen.mobile.network2;

import android.content.Context;

import com.soltefen.mobile.config.ChallengeSource;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpClientFactoryImpl implements HttpClientFactory {

    public static final HttpClientImpl.UrlFactory URL_FACTORY = new HttpClientImpl.UrlFactory() {
        @Override
        public URL toUrl(String url) throws MalformedURLException {
            return new URL(url);
        }
    };
    public final CookieStore cookieStore;
    public final Context context;
    public final String userAgent;
    public final ChallengeSource settings;
    public final ConfigNode preferences;

    public HttpClientFactoryImpl(final String userAgent, final CookieStore cookieStore, final Context ctx, final ChallengeSource settings, final ConfigNode preferences){
        this.userAgent = userAgent;
        this.cookieStore = cookieStore;
        this.context = ctx;
        this.settings = settings;
        this.preferences = preferences;
    }

    @Override
    public HttpClient createClient(int httpTimeOut, String certificate) {
        ClientConfig clientConfig = new ClientConfig(userAgent, httpTimeOut, settings);
        // A non-null certificate is used as an asset name and trust is limited to that
        // certificate; null falls back to preference-driven host verification with the platform's
        // default trust.
        SSLTrustAdapter adapter = certificate != null ? new AssetSslTrustAdapter(context, certificate) : new HostVerifierSslAdapter(preferences);
        return new HttpClientImpl(adapter, clientConfig, cookieStore, URL_FACTORY);
    }

}
