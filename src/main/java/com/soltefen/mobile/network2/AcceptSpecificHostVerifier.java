/*
 * Accepts a TLS host name only when it exactly equals, case included, the single host given at
 * construction; the session is never inspected.
 */
package com.soltefen.mobile.network2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AcceptSpecificHostVerifier implements HostnameVerifier {

    public final String expectedHost;

    public AcceptSpecificHostVerifier(String expectedHost){
        this.expectedHost = expectedHost;
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        return expectedHost.equals(host);
    }
}
