/*
 * Creates an HttpClient from a timeout and an optional certificate name.
 */
package com.soltefen.mobile.network2;

public interface HttpClientFactory {

    HttpClient createClient(int timeout, String cert);
}
