package com.soltefen.mobile.util;

import android.content.Context;

import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.tasks.WorkEnqueuer;

// The number of arguments selects which ReflectionTargets overload is invoked.
public class ReflectionFactory {
    public static WorkEnqueuer createHandler(Context c) {
        try {
            Object result = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{c, 5, 5, 5, 5});
            if (result instanceof WorkEnqueuer) {
                return (WorkEnqueuer) result;
            }
        } catch (Throwable ignore) {
        }


        return null;
    }

    public static Class<?> findFragmentClass() {
        try {
            Object result = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{0, 1, 2, 3, 4, 5});
            if (result instanceof Class<?>) {
                return (Class<?>) result;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    public static Object unwrapCallback(Object wrapCallback) {
        return ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{wrapCallback, 0, 1, 2});

    }



    public static Class<?> findScrollingViewClass() {
        try {
            Object result = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{0});
            if (result instanceof Class<?>) {
                return (Class<?>) result;
            }
        } catch (Throwable ignore) {
        }


        return null;
    }

    public static Class<?> findViewPagerClass() {
        try {
            Object result = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{0, 1, 2, 3, 4, 5, 6});
            if (result instanceof Class<?>) {
                return (Class<?>) result;
            }
        } catch (Throwable ignore) {
        }


        return null;
    }

    public static Class<?> findViewPagerFallbackClass() {
        try {
            Object result = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ReflectionTargets.class, new Object[]{0, 1, 2, 3, 4, 5, 6, 7});
            if (result instanceof Class<?>) {
                return (Class<?>) result;
            }
        } catch (Throwable ignore) {
        }


        return null;
    }
}
