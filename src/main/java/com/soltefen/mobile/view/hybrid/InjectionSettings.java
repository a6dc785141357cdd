package com.soltefen.mobile.view.hybrid;

import com.soltefen.mobile.hybrid.WebViewClientProxyFactory;

/** Holds the {@link WebViewClientFactory} web view adapters use. */
public final class InjectionSettings {

    public static volatile WebViewClientFactory factory = new WebViewClientProxyFactory();

    private InjectionSettings() {
    }

    public static WebViewClientFactory getFactory() {
        return factory;
    }
}
