/*
 * Finds the root views of the windows registered in the platform's WindowManagerGlobal, reached
 * through reflection. A static block resolves the getInstance method, the mViews field and a roots
 * field once per class load. The supplier given to the CachedProvider superclass obtains the
 * WindowManagerGlobal singleton. collectRootViews reads its mViews, walks each root view and asks
 * an ordered list of ViewMatcher strategies to turn it into a root object. Most reflection
 * failures are logged rather than thrown, so callers usually get null or a shorter list instead of
 * an exception.
 */
package com.soltefen.mobile.hooks;

import android.os.Build;
import android.view.View;

import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.viewelement.CachedProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RootViewCollector extends CachedProvider<Object> implements WindowRootsProvider {
    /**
     * Static getInstance of WindowManagerGlobal. If the lookup failed it stays null, the invoke in
     * supply then fails inside the general catch, and null is returned.
     */
    public static Method instanceMethod;
    /**
     * Becomes true once the class named by windowManagerGlobalClassName loads, even if some member
     * lookups after it failed. checkInitialized tests only this flag.
     */
    public static boolean initialized = false;
    /**
     * Accessible mViews field, read by RootViewIterable as either a View array or a List of views.
     */
    public static Field viewsField;
    public final static Logger logger = LogFactory.getLogger(RootViewCollector.class);
    /**
     * Loaded from ReflectionUtils.decorViewClassName and handed with rootsField to
     * DecorViewWindowResolver. Both stay null if that lookup failed.
     */
    public static Class<?> windowManagerGlobalClass;
    public static Field rootsField;

    static {
        // Each member lookup has its own try, so one failure leaves the others usable. Only a
        // failure to load the outer class leaves initialized false.
        try {
            Class wmgClass = Class.forName(ReflectionUtils.windowManagerGlobalClassName);
            try {
                instanceMethod = wmgClass.getMethod(ReflectionUtils.getInstanceMethodName);
            } catch (Exception e) {
                logger.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk", e);
            }
            try {
                viewsField = wmgClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
            } catch (Exception e) {
                logger.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
            }
            try {
                windowManagerGlobalClass = Class.forName(ReflectionUtils.decorViewClassName);
                rootsField = windowManagerGlobalClass.getDeclaredField(ReflectionUtils.windowFieldName);
                rootsField.setAccessible(true);
            } catch (Exception e) {
                logger.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
            }
            initialized = true;
        } catch (Exception e) {
            logger.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);
        }
    }

    /**
     * Tried in order for each root: DecorViewWindowResolver first, then the popup strategy chosen
     * by createStrategy.
     */
    public Iterable<ViewMatcher> strategies;

    public RootViewCollector() {
        super(new CachedProvider.ValueSupplier<Object>() {

            @Override
            public Object supply() throws GlassboxUnsupportedException {
                // Throws before any reflection is attempted when the static setup failed.
                ensureInitialized();
                Object wmg = null;
                try {
                    // The receiver is null because getInstance is static. Exceptions are logged
                    // and null is returned, which collectRootViews then rejects.
                    wmg = getInstanceMethod().invoke(null);
                } catch (InvocationTargetException ite) {
                    logger.log('e', "Invocation target exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (IllegalAccessException ia) {
                    logger.log('e', "Illegal access exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (Exception e) {
                    logger.log('e', "General exception when trying to obtain WindowManagerGlobal object", e);
                }
                return wmg;
            }
        });
        ArrayList<ViewMatcher> pwr = new ArrayList<>();
        pwr.add(new DecorViewWindowResolver(windowManagerGlobalClass, rootsField));
        pwr.add(createStrategy());
        strategies = pwr;

    }

    public static void ensureInitialized() throws GlassboxUnsupportedException {
        checkInitialized();
    }

    public static Method getInstanceMethod() {
        return instanceMethod;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Ensures the reflection fields and methods were initialized.
     *
     * @throws GlassboxUnsupportedException if the reflection fields could not be initialized
     */
    public static void checkInitialized() throws GlassboxUnsupportedException {
        if (!initialized) {
            throw new GlassboxUnsupportedException("Failed to initialize WindowManagerGlobal reflection fields");
        }
    }

    @Override
    public List<Object> collectRootViews(Object obj) throws GlassboxUnsupportedException {
        checkInitialized();
        // A null WindowManagerGlobal, such as one from a failed supply, is an error here rather
        // than an empty result.
        if (obj == null) {
            throw new GlassboxUnsupportedException("Expecting windowManagerGlobal not null");
        }
        List<Object> decorViewList = new ArrayList<>();
        try {
            Object mViews = viewsField.get(obj);
            if (mViews == null) {
                getLogger().log('w', "WindowManagerGlobal does not hold any reference to any root views at this point");
                // A null mViews returns null. The failure paths below instead return whatever list
                // was built so far.
                return null;
            }
            RootViewIterable rootViews = new RootViewIterable(mViews);
            for (View root : rootViews) {
                logger.log('d', "current root view class %s hash %d", root.getClass(), root.hashCode());

                // The first strategy that both matches and extracts a non-null object wins. A
                // match whose extractRoot returns null falls through to the next strategy, and a
                // root that no strategy accepts is skipped.
                for (ViewMatcher pm : strategies) {
                    if (pm.matches(root)) {
                        logger.log('d', "current root view is indeed a window's DecorView");
                        Object o = pm.extractRoot(root);
                        if (o != null) {
                            decorViewList.add(o);
                            break;
                        }
                    }
                }
            }
        } catch (IllegalAccessException ia) {
            logger.log('e', "Illegal access exception when trying to obtain mViews field from WindowManagerGlobal");

        } catch (ClassCastException ce) {
            // Raised during iteration when a list element is not a View, because RootViewIterable
            // casts the List unchecked.
            logger.log('e', "ClassCastException when trying to cast mViews field of WindowManagerGlobal to List<View>");
        } catch (Exception e) {
            logger.log('e', "General exception when trying to obtain Active stack window.", e);
        }
        return decorViewList;
    }

    public ViewMatcher createStrategy() {
        // On API 28 and below, popups are recognised through the enclosing-instance field of the
        // class named by popupDecorViewClassName. Later versions, or a failed lookup, fall back to
        // PopupDecorViewResolver.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                Class<?> popupDecorViewClass = Class.forName(ReflectionUtils.popupDecorViewClassName);
                // synthetic reference to the enclosing instance
                Field parentField = popupDecorViewClass.getDeclaredField("this$0");
                parentField.setAccessible(true);
                return new PopupWindowResolver(popupDecorViewClass, parentField);
            } catch (Exception e) {
                logger.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.", e);

            }
        }
        return new PopupDecorViewResolver();
    }

    /**
     * Presents mViews as an Iterable<View> in either of its two accepted shapes.
     */
    public static class RootViewIterable implements Iterable<View> {

        public List<View> views;

        /**
         * @param obj either an array of views or a list of views
         * @throws GlassboxUnsupportedException if obj is null or neither a list nor an array of views
         */
        public RootViewIterable(Object obj) throws GlassboxUnsupportedException {
            List<View> rootViews = null;
            if (obj == null) {
                throw new GlassboxUnsupportedException("mViews can't be null!");
            }
            if (obj instanceof List) {
                // Unchecked cast: elements are only cast to View as iteration reaches them.
                rootViews = (List<View>) obj;
            } else if (obj instanceof View[]) {
                // Arrays.asList wraps the array without copying it.
                rootViews = Arrays.asList((View[]) obj);
            } else {
                throw new GlassboxUnsupportedException(String.format("Expecting either Views [] or List<View>; actual %s", obj.getClass().getSimpleName()));
            }
            views = rootViews;
        }

        @Override
        public Iterator<View> iterator() {
            return views.iterator();
        }
    }
}
