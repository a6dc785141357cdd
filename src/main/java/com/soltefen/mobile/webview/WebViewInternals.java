package com.soltefen.mobile.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.reflect.Field;

/**
 * Hides Android WebView implementation details of WebViewProvider, ContentsClientAdapter and WebViewClient.
 * Should only be used if {@link WebViewInternals#isInitialized()} returns true.
 */
public class WebViewInternals {

    /**
     * Follows WebView to provider, provider to client adapter, and adapter to client through
     * private fields of the Chromium WebView implementation. If any name is absent, initialized
     * stays false.
     */
    public static final Logger logger = LogFactory.getLogger(WebViewInternals.class);
    public static Field webViewProviderField;
    public static Field contentsClientAdapterField;
    public static Field webViewClientField;
    /**
     * Set only after all three fields resolve. A later initReflection call can set it after the
     * static attempt failed.
     */
    public static boolean initialized;

    // Init reflection fields using the context class loader
    static {
        // The context class loader may not see the Chromium provider classes; initReflectionFrom
        // retries with the provider's own loader.
        initReflection(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Returns the WebView local WebViewClient
     *
     * @param webView The WebView to search for a WebViewClient in
     * @return WebViewClient or null if no set
     */
    public static WebViewClient getWebViewClient(WebView webView) {
        ensureInitialized();
        try {
            Object webViewProvider = webViewProviderField.get(webView);
            Object contentsClientAdapter = contentsClientAdapterField.get(webViewProvider);
            Object webViewClient = webViewClientField.get(contentsClientAdapter);
            // A client whose class is named NullWebViewClient is reported as no client.
            if (webViewClient != null && webViewClient.getClass().getSimpleName().equals("NullWebViewClient")) {
                return null;
            }
            return (WebViewClient) webViewClient;
        } catch (Exception e1 ) {
            // Any reflection failure, including a failed cast, is rethrown as the unsupported
            // exception with only its message.
            throw new GlassboxUnsupportedException(e1.getMessage());
        }
    }

    public static void ensureInitialized() throws GlassboxUnsupportedException {
        if (!initialized) {
            throw new GlassboxUnsupportedException("Failed to initialize WebView internals reflection fields");
        }
    }

    public static void initReflection(ClassLoader classLoader) {
        try {
            webViewProviderField = WebView.class.getDeclaredField("mProvider");
            webViewProviderField.setAccessible(true);
            // Passing false loads the class without running its static initializers.
            Class<?> webViewProviderClass = Class.forName("com.android.webview.chromium.WebViewChromium", false, classLoader);
            contentsClientAdapterField = webViewProviderClass.getDeclaredField("mContentsClientAdapter");
            contentsClientAdapterField.setAccessible(true);
            Class<?> clientAdapterClass = Class.forName("com.android.webview.chromium.WebViewContentsClientAdapter", false, classLoader);
            webViewClientField = clientAdapterClass.getDeclaredField("mWebViewClient");
            webViewClientField.setAccessible(true);
            initialized = true;
        } catch (Exception e) {
            logger.log('e', "Failed to initialize webview reflection fields.", e);
        }
    }

    /**
     * Initializes the reflection fields using the class loader of the given WebView's provider.
     */
    public static void initReflectionFrom(WebView webView) {
        try {
            webViewProviderField = WebView.class.getDeclaredField("mProvider");
            webViewProviderField.setAccessible(true);
            // Get WebViewProvider class by passing it webView instance
            Object webViewProvider = webViewProviderField.get(webView);
            // The provider's own loader is the one that loaded the Chromium classes. A null
            // provider throws here, and that is caught and logged.
            initReflection(webViewProvider.getClass().getClassLoader());
        } catch (Exception e) {
            logger.log('e', "Failed to initialize webview reflection fields.", e);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

}
