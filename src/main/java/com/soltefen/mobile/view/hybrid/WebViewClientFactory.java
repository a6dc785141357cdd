package com.soltefen.mobile.view.hybrid;

import android.webkit.WebViewClient;

/** Wraps a web view's client in a proxy that injects the agent's script. */
public interface WebViewClientFactory {

    WebViewClient getProxy(WebViewClient webViewClient);
}
