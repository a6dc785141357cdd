package com.solraren.android.sdk

import android.webkit.WebView

internal interface WebViewIdProvider {
    fun getWebViewId(webView: WebView): Long
}
