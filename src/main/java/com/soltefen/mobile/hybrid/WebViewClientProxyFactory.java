package com.soltefen.mobile.hybrid;

import android.webkit.WebViewClient;

import com.soltefen.mobile.view.hybrid.WebViewClientFactory;

public class WebViewClientProxyFactory implements WebViewClientFactory {
	@Override
	public WebViewClient getProxy(WebViewClient webViewClient) {
		return new WebViewClientProxy(webViewClient);
	}
}
