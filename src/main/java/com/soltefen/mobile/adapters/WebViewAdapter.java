/*
 * Hooks WebView instances so page events reach a DomEventDispatcher. adapt records the view's hash
 * code, prepares WebViewInternals reflection once, then queues UI work that replaces the view's
 * WebViewClient with a factory proxy wrapping the current client, optionally exposes a JsBridge to
 * page scripts under JS_BRIDGE_NAME, and reloads a page that was already loaded. isAdapted answers
 * from the same hash list.
 */
package com.soltefen.mobile.adapters;

import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.hybrid.DomEventDispatcher;
import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.tasks.UiThreadExecutor;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.hybrid.InjectionSettings;
import com.soltefen.mobile.view.hybrid.WebViewClientFactory;
import com.soltefen.mobile.webview.WebViewInternals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewAdapter extends AbstractViewAdapter {

    public static final Logger LOGGER = LogFactory.getLogger(WebViewAdapter.class);
    public final UiExecutor eventRegistry;
    public final DomEventDispatcher eventSink;
    public WebViewClientFactory clientFactory;
    public List<Integer> adaptedViews;
    /**
     * True by default; only the four-argument constructor can turn off adding the JavaScript
     * bridge.
     */
    public boolean injectBridge;

    public static final String JS_BRIDGE_NAME = "eyeViewJsBridge";


    public WebViewAdapter(DomEventDispatcher eventDispatcher, UiExecutor eventRegistry) {
        super(WebView.class);
        this.eventRegistry = eventRegistry;
        this.eventSink = eventDispatcher;
        adaptedViews = new ArrayList<>();
        injectBridge = true;
        clientFactory = InjectionSettings.getFactory();
    }

    public WebViewAdapter(
            WebViewClientFactory clientFactory,
            DomEventDispatcher eventSink,
            boolean injectBridge,
            UiExecutor eventRegistry)
    {
        this(eventSink, eventRegistry);
        this.injectBridge = injectBridge;
        this.clientFactory = clientFactory;
    }

    public final WebViewClient fetchWebViewClient(WebView webView) {
        WebViewClient ret = null;
        // From API 26 (O) the public getter is used; older versions go through WebViewInternals,
        // which adapt prepares with initReflectionFrom first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return webView.getWebViewClient();
        }
        // A failure is logged and rethrown; adapt catches it, skips the proxy and still adds the
        // bridge and reloads.
        try {
            ret =  WebViewInternals.getWebViewClient(webView);
        }
        catch (GlassboxUnsupportedException e) {
            LOGGER.log('e', "exception %s when trying to get internal webview client", e.getMessage());
            throw e; // unreadable: the caller keeps the app's client
        }
        return ret;
    }

    public final class JsBridge {
        /**
         * Held weakly, so the bridge does not keep the WebView reachable; once it is collected,
         * get() returns null and events are dispatched with a null view.
         */
        public final WeakReference<WebView> viewRef;
        public final DomEventDispatcher eventSink;

        public JsBridge(WebView webView, DomEventDispatcher eventSink)
        {
            this.viewRef = new WeakReference<>(webView);
            this.eventSink = eventSink;
        }

        /**
         * The annotation exposes this method to page JavaScript, which calls it with a string;
         * null strings are dropped.
         */
        @JavascriptInterface
        public void onEvent(String stringEvent)
        {
            if (stringEvent == null) {
                return;
            }
            eventSink.dispatchWebViewEvent(stringEvent, viewRef.get());
            return;
        }
    }

    @Override
    public boolean isAdapted(View v) {
        // Matching is by hashCode alone, so a different view with an equal hash code counts as
        // adapted.
        return adaptedViews.contains(v.hashCode());
    }

    @Override
    public boolean adapt(View v) {
        final WebView webView = (WebView)v;
        LOGGER.log('d', "Adapting webView %s", ViewUtils.toString(webView));
        // Precondition: v must be a WebView or the cast throws. A WebView adapted on one resume
        // already has its hash listed, so the next scan returns false here and adds no second
        // proxy or bridge.
        if (adaptedViews.contains(webView.hashCode())) {
            LOGGER.log('d', "already adapted");
            return false;
        }
        // prepare reflective access to the webview internals
        if (!WebViewInternals.isInitialized())
            WebViewInternals.initReflectionFrom(webView);

        // The hash is recorded before the UI action runs, so a repeat call made before that action
        // executes also returns false; true means only that the work was queued.
        adaptedViews.add(webView.hashCode());

        eventRegistry.execute(new UiThreadExecutor.BaseUiAction() {
            @Override
            public void execute(){
                try {
                    WebViewClient client = fetchWebViewClient(webView);
                    // set proxy client (null: the app set none).
                    webView.setWebViewClient(clientFactory.getProxy(client));
                    LOGGER.log('d', "added WebViewClient");
                } catch (GlassboxUnsupportedException e) {
                    LOGGER.log('e', "webview client unavailable, proxy not set");
                }

                if (injectBridge) {
                    webView.addJavascriptInterface(new JsBridge(webView, eventSink), JS_BRIDGE_NAME);
                    LOGGER.log('d', "%s Bridge added to webview %d", JS_BRIDGE_NAME, webView.hashCode());
                }
                if (webView.getUrl() != null) {
                    // a page loaded before: the bridge and the script come with its next load
                    webView.reload();
                }
            }
        });

        return true;
    }
}
