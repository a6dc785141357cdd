/*
 * Reads a JavaScript asset, Base64-encodes it, and loads a javascript: URL into the WebView. That
 * URL adds a script element holding the decoded source to the page head and sets window._config.
 * IO failures are logged rather than thrown.
 */
package com.soltefen.mobile.view.adapters.internals;

import android.content.res.AssetManager;
import android.util.Base64;
import android.webkit.WebView;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class ScriptInjector {

    public static final Logger logger = LogFactory.getLogger(ScriptInjector.class);

    public void inject(WebView webView) {
        // The config object built below always names this same path, whatever srcFile is passed.
        inject(webView, "js/detector-android.js");
    }

    public void inject(WebView webView, String srcFile) {
        try {
            logger.log('d',"About to Inject detector script");
            AssetManager assets = webView.getContext().getAssets();
            InputStream stream = assets.open(srcFile);
            // The buffer is sized from available() and filled by a single read call.
            int size = stream.available();
            byte[] buffer = new byte[size];
            int bytesRead = stream.read(buffer);
            stream.close();
            // read returns -1 only at end of stream, and in that case nothing is injected.
            if(bytesRead == -1){
                logger.log('w',"Failed reading the content of detector script");
                return;
            }
            // NO_WRAP keeps the output on one line so it can sit inside the single-quoted atob
            // literal.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            StringBuilder js = new StringBuilder();
            js.append("javascript:(function() {");
            js.append("var config={" +
                    "detectionScriptURI:\"js/detector-android.js\"," +
                    "reportURI:\"dummy?dummy\"" +
                    "};");
            js.append("var parent = document.getElementsByTagName('head').item(0);");
            js.append("var script = document.createElement('script');");
            js.append("script.type = 'text/javascript';");
            js.append("script.innerHTML = window.atob('" + encoded + "');");
            // window._config is set before appendChild, so the inline script can already see it
            // when it runs.
            js.append("window._config = config;");
            js.append("parent.appendChild(script);");
            js.append("})()");
            webView.loadUrl(js.toString());
            logger.log('d',"successfully Injected soltefen script");
        }catch (IOException e) {
            logger.log('e', String.format("Exception %s while trying to inject java script", e.getMessage()));
        }
    }
}
