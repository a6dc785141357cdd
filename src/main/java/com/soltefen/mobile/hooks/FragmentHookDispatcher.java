/*
 * Routes fragment hook registration and removal for one activity to AndroidxFragmentHooker and
 * PlainFragmentHooker, invoking their static methods reflectively through ReflectionUtils. The
 * androidx hooker runs only when shouldHookNative is set, and the plain hooker only on API 26 and
 * above. When both run, the plain hooker's answer overwrites the androidx one. The argument lists
 * passed match the hookers' register and unregister parameter lists (two and three arguments, then
 * one), so changing those signatures breaks these calls without a compile error.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;
import android.os.Build;

import com.soltefen.mobile.agent.LifecycleListenerRegistry;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.utils.ReflectionUtils;

public class FragmentHookDispatcher {

    public static final Logger logger = LogFactory.getLogger(FragmentHookDispatcher.class);

    static {
        if (FragmentHookDispatcher.class.equals(1)) {
            registerHooks(new Activity(), new LifecycleListenerRegistry(), true);
            unregisterHooks(new Activity(), true);
        }
    }

    public synchronized static boolean registerHooks(Activity activity, LifecycleListenerRegistry fragmentCoordinator, boolean shouldHookNative) {
        if (activity == null) {
            logger.log('d', "Failed to register androidx fragment life cycle callbacks , activity == null");
            return false;
        }
        if (fragmentCoordinator == null) {
            logger.log('w', "Can't hook activity as fragment coordinator is null");
            return false;
        }
        logger.log('d', "trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
        boolean successfullyHooked = false;
        if (shouldHookNative) {
            // support fragments
            Object successfullyHookedSupport = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(AndroidxFragmentHooker.class, activity, fragmentCoordinator);
            if (successfullyHookedSupport != null) {
                // A null result is skipped because unboxing null into boolean would throw
                // NullPointerException.
                successfullyHooked = (boolean) successfullyHookedSupport;
            }
        }
        // plain fragments require api 26
        if (Build.VERSION.SDK_INT >= 26) {
            // shouldHookNative also serves as PlainFragmentHooker's shouldPauseOnDetached
            // argument.
            Object successfullyHookedPlain = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(PlainFragmentHooker.class, activity, fragmentCoordinator, shouldHookNative);
            if (successfullyHookedPlain != null) {
                // Overwrites the androidx result: androidx true followed by plain false returns
                // false.
                successfullyHooked = (boolean) successfullyHookedPlain;
            }
        }
        return successfullyHooked;
    }

    /**
     * No registry check is needed here, since both unregister methods take only the activity.
     */
    public static synchronized boolean unregisterHooks(Activity activity, boolean shouldHookNative) {
        boolean successfullyUnhooked = false;
        if (activity == null) {
            logger.log('d', "Failed to Unregister androidx fragment life cycle callbacks ,activity == null ");
            return false;
        }
        if (shouldHookNative) {
            Object successfullyUnHookedObjectSupport = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(AndroidxFragmentHooker.class, activity);
            if (successfullyUnHookedObjectSupport != null) {
                successfullyUnhooked = (boolean) successfullyUnHookedObjectSupport;
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            Object successfullyUnHookedObjectPlain = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(PlainFragmentHooker.class, activity);
            if (successfullyUnHookedObjectPlain != null) {
                successfullyUnhooked = (boolean) successfullyUnHookedObjectPlain;
            }
        }
        return successfullyUnhooked;
    }
}
