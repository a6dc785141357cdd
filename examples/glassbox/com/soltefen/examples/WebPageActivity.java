package com.soltefen.examples;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.Glassbox;

/** The example's web screen: once shown, it opens a page in a WebView with its own client and has the SDK track it. */
public class WebPageActivity extends Activity {

    public WebView webView;

    public void openPage(String url) {
        webView = new WebView(this) {
            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) { // Robolectric's WebView engine keeps none
                setLeft(left);
                setTop(top);
                setRight(right);
                setBottom(bottom);
                return true;
            }
        };
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("the app's own WebViewClient: onPageFinished " + url);
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
        Glassbox.trackView(webView);
    }
}
