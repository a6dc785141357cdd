/*
 * Makes HTTPS connections trust only one X.509 certificate loaded from an app asset.
 * buildSslContext reads the asset, puts the certificate into a fresh in-memory KeyStore, derives
 * trust managers from it and creates a TLSv1.2 SSLContext. adapt builds that context on its first
 * call and caches its socket factory in a field. It then installs the factory on each HTTPS
 * connection, while plain HTTP connections are left as they are apart from triggering that first
 * build.
 */
package com.soltefen.mobile.network2;

import android.content.Context;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AssetSslTrustAdapter implements SSLTrustAdapter {

    public static final Logger LOG = LogFactory.getLogger(AssetSslTrustAdapter.class);
    public final Context context;
    public final String certificateAsset;
    /**
     * Null until the first adapt call; from then on every connection reuses the same factory.
     */
    public SSLSocketFactory socketFactory;

    public AssetSslTrustAdapter(Context context, String certificateAsset){
        this.certificateAsset = certificateAsset;
        this.context = context;
    }

    /**
     * Every failure is logged by kind and then ends in a RuntimeException, so this method never
     * returns null.
     */
    public final SSLContext buildSslContext() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getAssets().open(certificateAsset));

            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store, which has to happen before an entry
            // can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered; null randomness takes the
            // default source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext;
        } catch (CertificateException e) {
            LOG.log('e', "Failed validating certificate", e);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            LOG.log('e', "could not generate ssl context for certificate %s due to exception", certificateAsset, e);
        } catch (FileNotFoundException e){
            // This catch has to come before the IOException one because FileNotFoundException is a
            // subclass of it; a missing asset is logged by name.
            LOG.log('e', "Can't locate certificate %s", certificateAsset);
        } catch (IOException e) {
            LOG.log('e', "Exception when trying to create ssl context", e);
        }
        throw new RuntimeException("e");
    }

    @Override
    public void adapt(HttpURLConnection conn) {
        if (socketFactory == null){
            SSLContext context = buildSslContext();
            socketFactory = context.getSocketFactory();
        }
        if (conn instanceof HttpsURLConnection) {
            // Tell the URLConnection to use a SocketFactory from our SSLContext
            HttpsURLConnection urlConnection =
                    (HttpsURLConnection) conn;
            urlConnection.setSSLSocketFactory(socketFactory);
            // For localhost hosts, accept exactly the requested host name
            if (conn.getURL().getHost().contains("localhost")) {
                // The test is a substring match, so any host name containing that text gets a
                // verifier that accepts exactly the URL's own host.
                urlConnection.setHostnameVerifier(new AcceptSpecificHostVerifier(conn.getURL().getHost()));
            }
        }
    }

    @Override
    public Object getConnectionManager() {
        return null;
    }
}
