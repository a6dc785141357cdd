/*
 * Chooses the host name verifier for HTTPS connections from the shared httpsHostVerified
 * preference, which defaults to true. While the flag is true, FallbackHostVerifier runs the
 * platform default verifier, and on a failure it logs the host and writes false to the preference.
 * After that, later connections get the default verifier directly. Both paths accept and reject
 * the same hosts, so the flag only decides whether a failure is logged and recorded.
 */
package com.soltefen.mobile.network2;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostVerifierSslAdapter implements SSLTrustAdapter {

    public static final Logger LOG = LogFactory.getLogger(HostVerifierSslAdapter.class);
    public final ConfigNode preferences;

    public HostVerifierSslAdapter(ConfigNode preferences){
        this.preferences = preferences;
    }

    @Override
    public void adapt(HttpURLConnection connection) {
        if(connection instanceof HttpsURLConnection){
            HostnameVerifier verifier = preferences.getOrDefault("httpsHostVerified", Boolean.TRUE).booleanValue() ? new FallbackHostVerifier(preferences)
                    : HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection)connection).setHostnameVerifier(verifier);
        }
    }

    @Override
    public Object getConnectionManager() {
        return null;
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static class FallbackHostVerifier implements HostnameVerifier {
        public final ConfigNode preferences;

        public FallbackHostVerifier(ConfigNode preferences) {
            this.preferences = preferences;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            if(!verified){
                getLogger().log('w', "Failed verifying host %s using DefaultHostnameVerifier", hostname);
                // The change goes into the shared config node, so it affects every adapter built
                // from that node.
                preferences.put("httpsHostVerified", Boolean.FALSE);
            }
            return verified;
        }

    }
}
