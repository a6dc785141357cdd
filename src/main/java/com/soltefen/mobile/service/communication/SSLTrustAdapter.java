package com.soltefen.mobile.service.communication;

import java.net.HttpURLConnection;

/**
 * Sets up the TLS trust (socket factory, host verifier) of a connection before it is used.
 */
public interface SSLTrustAdapter {

    void adapt(HttpURLConnection connection);

    Object getConnectionManager();
}
