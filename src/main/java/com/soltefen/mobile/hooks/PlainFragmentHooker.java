/*
 * Counterpart of AndroidxFragmentHooker for the platform android.app fragment manager. register
 * and unregister attach or detach one shared PlainFragmentCallbacks instance cached weakly in
 * listenerRef. Below API 26 (O), where the platform manager has no lifecycle callback
 * registration, both do nothing and return false. The callback is built from the registry and flag
 * of the first register call that finds the cache empty. Both methods lock on the class and turn
 * any Throwable into false.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import com.soltefen.mobile.agent.LifecycleListenerRegistry;
import com.soltefen.mobile.agent.PlainFragmentCallbacks;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;

public class PlainFragmentHooker {


    public static final Logger logger = LogFactory.getLogger(PlainFragmentHooker.class);

    // Shared plain fragment lifecycle callbacks, reused for every activity
    public static WeakReference<Object> listenerRef = new WeakReference<>(null);

    static {
        if (PlainFragmentHooker.class.equals(1)) {
            register(new Activity(), new LifecycleListenerRegistry(), false);
            unregister(new Activity());
        }
    }

    /**
     * Returns true only on API 26 or above, with a cached callback and a non-null fragment
     * manager. No FragmentActivity cast is needed because every Activity has getFragmentManager.
     */
    public synchronized static boolean unregister(Activity activity) {
        if (activity == null) {
            logger.log('d', "Failed to Unregister plain fragment life cycle callbacks ,activity == null ");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PlainFragmentCallbacks listener;
                Object objectRef = listenerRef.get();
                if (objectRef != null) {
                    listener = (PlainFragmentCallbacks) objectRef;
                    logger.log('d', "trying to Unregister plain fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.unregisterFragmentLifecycleCallbacks(listener);
                        return true;
                    }
                }
            } catch (Throwable t) {
                logger.log('i', "Could not unregister V4 fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
            }
        }

        return false;

    }


    /**
     * shouldPauseOnDetached and fragmentCoordinator take effect only when a new callback is
     * created; once one is cached, later values of both are ignored.
     */
    public synchronized static boolean register(Activity activity, LifecycleListenerRegistry fragmentCoordinator, boolean shouldPauseOnDetached) {
        if (activity == null) {
            logger.log('d', "Failed to register plain fragment life cycle callbacks , activity == null");
            return false;
        }
        if (fragmentCoordinator == null) {
            logger.log('w', "Can't hook activity as fragment coordinator is null");
            return false;
        }
        logger.log('d', "trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                logger.log('d',  "trying to register plain fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
                PlainFragmentCallbacks listener;
                Object objectRef = listenerRef.get();
                if (objectRef != null) {
                    listener = (PlainFragmentCallbacks) objectRef;
                } else {
                    //in case listener not set yet
                    listener = new PlainFragmentCallbacks(fragmentCoordinator, shouldPauseOnDetached);
                    // Cached before the manager lookup, so later activities share this instance.
                    listenerRef = new WeakReference<>(listener);
                }
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager != null) {
                    // The true flag also reports events of child fragments nested in this
                    // activity's fragments.
                    fragmentManager.registerFragmentLifecycleCallbacks(listener,true);
                    return true;
                }

            } catch (Throwable t) {
                logger.log('i',  "Could not register plain fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
            }
        }
        return false;

    }

}
