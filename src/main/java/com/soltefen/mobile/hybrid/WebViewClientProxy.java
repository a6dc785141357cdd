package com.soltefen.mobile.hybrid;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.adapters.internals.ScriptInjector;

/**
 * WebViewClient wrapper that logs callbacks, injects the detector script once a page
 * has finished loading and forwards every callback to the wrapped client.
 */
public class WebViewClientProxy extends WebViewClient {
    public final static Logger LOGGER = LogFactory.getLogger(WebViewClientProxy.class);
    public WebViewClient delegate;

    public WebViewClientProxy(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        LOGGER.log('d', "doUpdateVisitedHistory %s", url);
        if(delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        LOGGER.log('d', "onFormResubmission");
        if(delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LOGGER.log('d', "onLoadResource %s", url);

        if(delegate != null) {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LOGGER.log('d', "onPageFinished %s", url);
        if(view != null) {
            // inject the detector script (the SDK's asset) into the page head
            new ScriptInjector().inject(view);
        }

        if(delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LOGGER.log('d', "onPageStarted %s", url);
        if(delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }

    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        LOGGER.log('d', "onReceivedClientCertRequest");
        if(delegate != null) {
            delegate.onReceivedClientCertRequest(view, request);
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOGGER.log('d', "onReceivedError [errorCode : %d; description : %s; failingUrl : %s]"
                ,errorCode
                ,description
                ,failingUrl);
        if(delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        LOGGER.log('d', "onReceivedHttpAuthRequest [host : %s; realm : %s]"
                ,host
                ,realm);
        if(delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        LOGGER.log('d', "onReceivedLoginRequest [realm %s; account : %s; args : %s]"
                ,realm
                ,account
                ,args);
        if(delegate != null) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        LOGGER.log('d', "onScaleChanged");
        if(delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }

    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        LOGGER.log('d', "onTooManyRedirects");
        if(delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        LOGGER.log('d', "onUnhandledKeyEvent");
        if(delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        }

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LOGGER.log('d', "shouldInterceptRequest");
        if(delegate != null) {
            return delegate.shouldInterceptRequest(view, request);
        }

        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        LOGGER.log('d', "shouldInterceptRequest %s", url);

        if(delegate != null) {
            return delegate.shouldInterceptRequest(view, url);
        }

        return null;

    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        LOGGER.log('d', "shouldOverrideKeyEvent");

        if(delegate != null) {
            return delegate.shouldOverrideKeyEvent(view, event);
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LOGGER.log('d', "shouldOverrideUrlLoading %s", url);
        if(delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        LOGGER.log('d', "shouldOverrideUrlLoading");
        if(delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, request);
        }

        return false;
    }
}
