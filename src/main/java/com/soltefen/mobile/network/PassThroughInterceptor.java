package com.soltefen.mobile.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * PassThroughInterceptor is an {@link Interceptor} that proceeds with the request unchanged.
 */

public class PassThroughInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Neither request nor response is changed; the chain's result is returned as is.
        return chain.proceed(chain.request());
    }
}
