/*
 * Supplies a WebView's id as the value `systemInstantiable.identityHashCode` returns for it,
 * converted to Long.
 */
package com.solraren.android.sdk

import android.webkit.WebView

import com.solraren.android.core.utils.SystemInstantiable

internal class SystemWebViewIdProvider : WebViewIdProvider {

    private val systemInstantiable = SystemInstantiable()

    override fun getWebViewId(webView: WebView): Long {
        return systemInstantiable.identityHashCode(webView).toLong()
    }
}
