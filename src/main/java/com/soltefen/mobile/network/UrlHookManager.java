/*
 * Captures HTTP and HTTPS traffic made through java.net.URL by replacing, via reflection, the
 * handler URL keeps for each protocol with an InterceptingStreamHandler that wraps the original.
 * onSnapshot builds the shared ConnectionTracker and calls applyHooks; load passes new
 * configuration to that tracker and reapplies; onStop stops every recorded handler. Each wrapper
 * forwards URLStreamHandler calls to the original handler through cached reflective Method objects
 * and wraps only openConnection results. The static handlerState is shared by every instance, so
 * one reflection failure disables hooking for the whole process.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.GlassboxRuntimeException;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class UrlHookManager implements LifecycleListeners.SnapshotListener, FeatureSource {
    public static final Logger logger = LogFactory.getLogger(UrlHookManager.class);
    /**
     * Static and shared across instances; it leaves STATE_UNINITIALIZED at most once, to
     * STATE_READY or STATE_DISABLED, and initReflectionFields only tries again while it is still
     * uninitialized.
     */
    public static int handlerState = 1;
    public static final int STATE_UNINITIALIZED = 1;
    public static final int STATE_DISABLED = 2;
    public static final int STATE_READY = 3;
    /**
     * Reflective handle to URL's static protocol-to-handler map, set by initReflectionFields and
     * read by hookProtocol through get(null).
     */
    public static Field urlStreamHandlersField;
    /**
     * runningWithFirebase is set by applyHooks when the reflection check finds the other
     * performance monitor and is never reset; load then writes a warning into the config.
     */
    public final ReflectionUtils reflectionUtils;    public boolean runningWithFirebase;
    /**
     * Weak references keep replaced handlers collectable; applyHooks swaps in a fresh synchronized
     * list and disableHooking swaps in an empty unmodifiable one.
     */
    public List<WeakReference<InterceptingStreamHandler>> hookedHandlers = Collections.synchronizedList(new ArrayList<WeakReference<InterceptingStreamHandler>>());
    /**
     * Null until onSnapshot builds it, which is what load tests before doing anything.
     */
    public ConnectionTracker hookSettings;
    /**
     * Assigned only in onSnapshot; applyHooks reads it without a null check, so onSnapshot must
     * run first.
     */
    public FeatureCapabilities configuration;

    public UrlHookManager(ReflectionUtils reflectionUtils) {
        this.reflectionUtils = reflectionUtils;
    }

    /**
     * Stops capture without removing handlers from URL's map: each handler still reachable gets
     * onStop, after which it passes connections through unwrapped, and the list is then emptied.
     */
    public final void unhookAll() {
        // The early return also keeps clear() off the empty unmodifiable list installed by
        // disableHooking, since clear() on such a list throws UnsupportedOperationException.
        if (hookedHandlers.isEmpty()) { // nothing to do
            return;
        }
        for (WeakReference<InterceptingStreamHandler> handler : hookedHandlers) {
            // A null referent means the handler was already garbage-collected, so there is nothing
            // to stop.
            InterceptingStreamHandler streamHandler = handler.get();
            if (streamHandler != null) {
                // disable the streamHandler
                streamHandler.onStop();
            }
        }
        hookedHandlers.clear();
    }

    /**
     * Services are fetched by numeric key and cast. The tracker is created before applyHooks
     * because every handler built in hookProtocol shares it.
     */
    @Override
    public void onSnapshot(ServiceLocator serviceLocator) {
        configuration = (FeatureCapabilities) serviceLocator.getService(12);
        EventBus eventBus = (EventBus) serviceLocator.getService(4);
        ConfigNode configNode = (ConfigNode) serviceLocator.getService(11);
        TaskScheduler taskScheduler = (TaskScheduler) serviceLocator.getService(10);
        hookSettings = new ConnectionTracker(eventBus, configNode, taskScheduler);
        applyHooks();
    }

    /**
     * Does nothing until onSnapshot has built hookSettings; after that each config change updates
     * the tracker, reapplies hooks and, if the other monitor was detected, adds warnMsg to the
     * same config node.
     */
    @Override
    public void load(ConfigNode configSource) {
        if (hookSettings != null) {
            hookSettings.updateConfig(configSource);
            applyHooks();
            if (runningWithFirebase) {
                configSource.put("warnMsg", "We\u2019ve detected both Firebase performance monitoring and northwind are activated, Please consider using only one of the two");
            }
        }
    }

    @Override
    public void onStart() {
        // no - op
    }

    /**
     * Reads the static state, so all instances report the same value.
     */
    public int getHandlerState() {
        return handlerState;
    }

    @Override
    public void onStop() {
        // unhook all
        unhookAll();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_KEYS;
    }

    public List<WeakReference<InterceptingStreamHandler>> getHookedHandlers() {
        return hookedHandlers;
    }

    /**
     * Steps run in order: if the feature is off, handlers are stopped and nothing else happens;
     * then the reflection field must be ready and both protocols must resolve; only then are
     * handlers replaced.
     */
    public final void applyHooks() {
        if (!configuration.isEnabled(Feature.rawCapture)) {
            unhookAll();
            return;
        }
        if (!initReflectionFields()) {
            return;
        }
        // If either protocol has no handler, hooking is skipped and no state changes.
        if (!isValidProtocol("http") || !isValidProtocol("https")) {
            return;    }
        // check if firebase performance exists
        if (reflectionUtils.isFirebasePerformanceExist()) {
            logger.log('s', "Running in parallel with firebase performance");
            runningWithFirebase = true;
        }

        // A new modifiable list receives this round's handlers. Because the || short-circuits, a
        // failed http hook means https is never attempted, and the single warning covers either
        // failure.
        hookedHandlers = Collections.synchronizedList(new ArrayList<WeakReference<InterceptingStreamHandler>>());
        // hook http and https
        if (!hookProtocol("http") || !hookProtocol("https")) {
            logger.log('w', "Hooking http and https protocol failed");
        }
    }

    /**
     * Uses a dummy host because only whether URL can resolve a handler for the protocol matters;
     * the MalformedURLException is logged and turned into false.
     */
    public final boolean isValidProtocol(String protocol) {
        try {
            new URL(String.format("%s://dummy.com", protocol));
            return true;
        } catch (MalformedURLException mue) {
            logger.log('e', "Failed creating url for protocol %s", protocol, mue);
        }
        return false;
    }

    /**
     * Lasts for the process: initReflectionFields never retries once the static state has left
     * STATE_UNINITIALIZED, so every later applyHooks returns before hooking.
     */
    public final void disableHooking() {
        handlerState = STATE_DISABLED;
        hookedHandlers = Collections.unmodifiableList(new ArrayList<WeakReference<InterceptingStreamHandler>>());
    }

    /**
     * Looks up the URL field named by ReflectionUtils.handlersFieldName and makes it accessible.
     * Any exception, including a missing field or a refused setAccessible, disables hooking.
     * Returns true only in STATE_READY, including on later calls that skip the lookup.
     */
    public final boolean initReflectionFields() {
        if (handlerState == STATE_UNINITIALIZED) {
            try {
                urlStreamHandlersField = URL.class.getDeclaredField(ReflectionUtils.handlersFieldName);
                urlStreamHandlersField.setAccessible(true);
                handlerState = STATE_READY;
            } catch (Exception ex) {
                logger.log('e', "Failed to initialize reflection fields for URL hooking", ex);
                disableHooking();
            }
        }
        return handlerState == STATE_READY;
    }

    /**
     * Replaces the protocol's entry in URL's handler map and records a weak reference to the new
     * wrapper. Returns false when no handler is registered for the protocol; an
     * IllegalAccessException or a ClassCastException also returns false and disables hooking
     * permanently.
     */
    @SuppressWarnings("unchecked")
    public final boolean hookProtocol(String protocol) {
        try {
            Map<String, URLStreamHandler> streamHandlers = (Map<String, URLStreamHandler>) urlStreamHandlersField
                    .get(null);
            URLStreamHandler handler = streamHandlers.get(protocol);
            if (handler != null) {
                // Unwrapping an existing wrapper first means reapplying hooks wraps the original
                // handler once instead of nesting: two applyHooks calls give wrapper to original,
                // not wrapper to wrapper to original.
                if (handler instanceof InterceptingStreamHandler) {
                    handler = ((InterceptingStreamHandler) handler).getDelegate();
                }
                logger.log('i', "Hooking handler %s for protocol %s with URLStreamHandlerInterceptor", handler
                        .getClass().getName(), protocol);
                InterceptingStreamHandler newHandler = new InterceptingStreamHandler(hookSettings, handler);
                // From here, URL resolves this protocol to the wrapper.
                streamHandlers.put(protocol, newHandler);
                hookedHandlers.add(new WeakReference<>(newHandler));
                return true;
            } else {
                logger.log('w', "UnExpected Handler for %s is null", protocol);
            }
        } catch (IllegalAccessException iae) {
            disableHooking();
            logger.log('e', "Exception while trying to obtain streamHandlers field of URL", iae);
        } catch (ClassCastException e) {
            disableHooking();
            logger.log('e', "Exception when trying to cast streamHandlers field to Map<String, URLStreamHandler>", e);
        }
        return false;
    }

    /**
     * Forwards every overridable URLStreamHandler call to the wrapped handler by reflection, since
     * those methods are protected and the delegate is a different object. Each method is looked up
     * once and stored under a string key naming its overload. A SecurityException from a delegate
     * call adds that key to disabledMethods, and the base URLStreamHandler version is used from
     * then on. Only openConnection changes behavior, by wrapping the result.
     */
    public static class InterceptingStreamHandler extends URLStreamHandler implements LifecycleListeners.SnapshotListener {
        public static final Logger logger = LogFactory.getLogger(InterceptingStreamHandler.class);
        public final URLStreamHandler delegate;
        public final ConnectionTracker settings;
        /**
         * Keys separate overloads, for example the two setURL signatures and the two
         * openConnection signatures.
         */
        public final Map<String, Method> methodCache = new ConcurrentHashMap<>();
        /**
         * Checked before any lookup, so a disabled call goes straight to the base class without
         * touching reflection.
         */
        public final Set<String> disabledMethods = Collections.synchronizedSet(new HashSet<String>());
        /**
         * Read by wrapConnection; onStop clears it and onSnapshot sets it again, while the handler
         * stays installed and keeps forwarding.
         */
        public boolean enabled;

        public InterceptingStreamHandler(ConnectionTracker settings, URLStreamHandler delegate) {
            this.delegate = delegate;
            this.settings = settings;
            enabled = true;
        }

        /**
         * Calls the method on the delegate. A RuntimeException thrown inside the delegate, such as
         * SecurityException, is rethrown unwrapped so the callers' catch blocks can see it; a
         * checked cause or an IllegalAccessException is only logged, and the result is null.
         */
        public final Object invokeDelegate(Method method, Object... args) {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException ite) {
                logger.log('e', "InvocationTargetException Exception %s when trying to invoke method %s with %d parameters on class %s", ite.getMessage(), method.getName(), args != null ? args.length : 0, delegate.getClass().getName());
                if (ite.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) ite.getCause();
                }
            } catch (IllegalAccessException iae) {
                logger.log('e', "IllegalAccessException Exception %s when trying to invoke method %s with %d parameters on class %s", iae.getMessage(), method.getName(), args != null ? args.length : 0, delegate.getClass().getName());
            }
            return null;
        }

        /**
         * getDeclaredMethod finds only methods declared on clazz itself, so a method that clazz
         * inherits yields null here and the caller moves on to the superclass.
         */
        public final Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
            try {
                Method resultMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
                resultMethod.setAccessible(true);
                return resultMethod;
            } catch (NoSuchMethodException e) {
                logger.log('w', "Failed getting method %s with %d parameters from class %s", methodName, parameterTypes != null ? parameterTypes.length : 0, clazz.getName());
            }
            return null;
        }

        /**
         * Returns the delegate's connection untouched when the handler is stopped, the URL is null
         * or the tracker gives no capture policy; otherwise it wraps it with the policy's capture
         * options.
         */
        public final URLConnection wrapConnection(URL url, URLConnection urlConnection) {
            CapturePolicy policy = settings.getCapturePolicy(url);
            if (!enabled || url == null || policy == null) { // sanity
                logger.log('d', "filter out payload for url %s", url);
                return urlConnection;
            }
            // Tested first because HttpsURLConnection extends HttpURLConnection; in the other
            // order, HTTPS connections would get the plain HTTP wrapper.
            if (urlConnection instanceof HttpsURLConnection) {
                return new HttpsConnectionWrapper(url, (HttpsURLConnection)urlConnection, settings, policy.getCaptureOptions());
            } else {
                return new HttpConnectionWrapper(url, (HttpURLConnection)urlConnection, settings, policy.getCaptureOptions());
            }
        }

        /**
         * Walks from the delegate's class up through superclasses while they are still
         * URLStreamHandler types, and stops at the first class that declares the method. For a
         * delegate that only inherits getDefaultPort, the search ends on URLStreamHandler itself.
         * If nothing is found, the runtime exception is thrown and nothing is cached, so the next
         * call searches again.
         */
        public final void cacheMethod(String methodKey, String methodName, Class<?>... parameterTypes) {
            Class<?> currentClass = delegate.getClass();
            Method method = null;
            while (URLStreamHandler.class.isAssignableFrom(currentClass)) {
                method = findMethod(currentClass, methodName, parameterTypes);
                if (method != null) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
            }
            if (method == null) {
                logger.log('e', "Failed getting method %s for class %s cannot delegate execution...", methodName, delegate.getClass().getName());
                throw new GlassboxRuntimeException(String.format(
                        "Acme java.net.URL Hooking manager could not delegate call to method %s of class %s. Please contact acme support",
                        methodName, delegate.getClass().getName()));
            }
            methodCache.put(methodKey, method);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public URLStreamHandler getDelegate() {
            return delegate;
        }

        /**
         * Every forwarder uses the same pattern: the base version if disabled, a lookup on first
         * use, then the delegate call. On SecurityException the key is disabled and this call also
         * falls back to the base class.
         */
        @Override
        public boolean equals(URL u1, URL u2) {
            if (disabledMethods.contains("equals")) {
                return super.equals(u1, u2);
            }
            if (!methodCache.containsKey("equals")) {
                cacheMethod("equals", "equals", URL.class, URL.class);
            }
            try {
                // The cast unboxes the delegate's boxed result into the primitive return type.
                return (Boolean) invokeDelegate(methodCache.get("equals"), u1, u2);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("equals");
            }
            return super.equals(u1, u2);
        }

        /**
         * The lookup passes no parameter types, matching only the no-argument overload.
         */
        @Override
        public int getDefaultPort() {
            if (disabledMethods.contains("getDefaultPort")) {
                return super.getDefaultPort();
            }
            if (!methodCache.containsKey("getDefaultPort")) {
                cacheMethod("getDefaultPort", "getDefaultPort");
            }
            try {
                return (Integer) invokeDelegate(methodCache.get("getDefaultPort"));
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("getDefaultPort");
            }
            return super.getDefaultPort();
        }

        @Override
        public InetAddress getHostAddress(URL url) {
            if (disabledMethods.contains("getHostAddress")) {
                return super.getHostAddress(url);
            }
            if (!methodCache.containsKey("getHostAddress")) {
                cacheMethod("getHostAddress", "getHostAddress", URL.class);
            }
            try {
                return (InetAddress) invokeDelegate(methodCache.get("getHostAddress"), url);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("getHostAddress");
            }
            return super.getHostAddress(url);
        }

        @Override
        public int hashCode(URL u) {
            if (disabledMethods.contains("hashCode_URL")) {
                return super.hashCode(u);
            }
            if (!methodCache.containsKey("hashCode_URL")) {
                cacheMethod("hashCode_URL", "hashCode", URL.class);
            }
            try {
                return (Integer) invokeDelegate(methodCache.get("hashCode_URL"), u);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("hashCode_URL");
            }
            return super.hashCode(u);
        }

        @Override
        public boolean hostsEqual(URL u1, URL u2) {
            if (disabledMethods.contains("hostsEqual_URL_URL")) {
                return super.hostsEqual(u1, u2);
            }
            if (!methodCache.containsKey("hostsEqual_URL_URL")) {
                cacheMethod("hostsEqual_URL_URL", "hostsEqual", URL.class, URL.class);
            }
            try {
                return (Boolean) invokeDelegate(methodCache.get("hostsEqual_URL_URL"), u1, u2);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("hostsEqual_URL_URL");
            }
            return super.hostsEqual(u1, u2);
        }

        /**
         * There is no disabled-method fallback here, since URLStreamHandler.openConnection(URL) is
         * abstract; a SecurityException from the delegate reaches the caller. The delegate's
         * connection then goes through wrapConnection.
         */
        @Override
        public URLConnection openConnection(URL url) {
            if (!methodCache.containsKey("openConnection_url")) {
                cacheMethod("openConnection_url", "openConnection", URL.class);
            }
            return wrapConnection(url, (URLConnection) invokeDelegate(methodCache.get("openConnection_url"), url));
        }

        /**
         * The separate key keeps this proxy overload's Method apart from the single-argument one
         * cached above.
         */
        @Override
        public URLConnection openConnection(URL url, Proxy proxy) {
            if (!methodCache.containsKey("openConnection_url_proxy")) {
                cacheMethod("openConnection_url_proxy", "openConnection", URL.class, Proxy.class);
            }
            return wrapConnection(url, (URLConnection) invokeDelegate(
                    methodCache.get("openConnection_url_proxy"), url, proxy));
        }

        /**
         * The return after the delegate call matters: falling through would run the base parse a
         * second time on the same URL.
         */
        @Override
        public void parseURL(URL u, String spec, int start, int limit) {
            if (disabledMethods.contains("parseURL_url_spec_start_end")) {
                super.parseURL(u, spec, start, limit);
                return;
            }
            if (!methodCache.containsKey("parseURL_url_spec_start_end")) {
                // Integer.TYPE matches the primitive int parameters; a lookup with Integer.class
                // would find no method.
                cacheMethod("parseURL_url_spec_start_end", "parseURL", URL.class, String.class, Integer.TYPE,
                        Integer.TYPE);
            }
            try {
                invokeDelegate(methodCache.get("parseURL_url_spec_start_end"), u, spec, start, limit);
                return;
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("parseURL_url_spec_start_end");
            }
            super.parseURL(u, spec, start, limit);
        }

        @Override
        public boolean sameFile(URL u1, URL u2) {
            // The key is used as it stands; it only has to match across its uses in this method.
            if (disabledMethods.contains("sameFilel_URL_URL")) {
                return super.sameFile(u1, u2);
            }
            if (!methodCache.containsKey("sameFilel_URL_URL")) {
                cacheMethod("sameFilel_URL_URL", "sameFile", URL.class, URL.class);
            }
            try {
                return (Boolean) invokeDelegate(methodCache.get("sameFilel_URL_URL"), u1, u2);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("sameFilel_URL_URL");
            }
            return super.sameFile(u1, u2);
        }

        /**
         * The six-argument overload; the boxed port is unboxed by reflection to match the int
         * parameter in the lookup.
         */
        @Override
        public void setURL(URL url, String protocol, String host, int port, String file, String ref) {
            if (disabledMethods.contains("setURL_URL_protocol_host_port_file_ref")) {
                super.setURL(url, protocol, host, port, file, ref);
                return;
            }
            if (!methodCache.containsKey("setURL_URL_protocol_host_port_file_ref")) {
                cacheMethod("setURL_URL_protocol_host_port_file_ref", "setURL", URL.class, String.class, String.class, Integer.TYPE, String.class, String.class);
            }
            try {
                invokeDelegate(methodCache.get("setURL_URL_protocol_host_port_file_ref"), url, protocol, host, port, file, ref);
                return;
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("setURL_URL_protocol_host_port_file_ref");
            }
            super.setURL(url, protocol, host, port, file, ref);
        }

        /**
         * Cached under its own key so it never collides with the six-argument setURL.
         */
        @Override
        public void setURL(URL url, String protocol, String host, int port, String authority, String userInfo,
                              String path, String query, String ref) {
            if (disabledMethods.contains("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref")) {
                super.setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
                return;
            }
            if (!methodCache.containsKey("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref")) {
                cacheMethod("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref", "setURL", URL.class, String.class, String.class, Integer.TYPE, String.class, String.class, String.class, String.class, String.class);
            }
            try {
                invokeDelegate(methodCache.get("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref"), url, protocol,
                        host, port, authority, userInfo, path, query, ref);
                return;
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref");
            }
            super.setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
        }

        /**
         * Falls back to the base external form only when the key is disabled or the delegate
         * throws SecurityException.
         */
        @Override
        public String toExternalForm(URL url) {
            if (disabledMethods.contains("toExternalForm_url")) {
                return super.toExternalForm(url);
            }
            if (!methodCache.containsKey("toExternalForm_url")) {
                cacheMethod("toExternalForm_url", "toExternalForm", URL.class);
            }
            try {
                return (String) invokeDelegate(methodCache.get("toExternalForm_url"), url);
            } catch (SecurityException ex) {
                // method is not accessible
                disabledMethods.add("toExternalForm_url");
            }
            return super.toExternalForm(url);
        }

        @Override
        public void onStart() {
            // no-op
        }

        /**
         * Leaves the handler in URL's map: URL calls still forward to the delegate, but new
         * connections are no longer wrapped.
         */
        @Override
        public void onStop() {
            enabled = false;
        }

        /**
         * Turns wrapping back on for connections opened from now on.
         */
        @Override
        public void onSnapshot(ServiceLocator serviceLocator) {
            enabled = true;
        }
    }
}
