/*
 * Attaches and detaches one shared androidx fragment lifecycle callback object on a
 * FragmentActivity's support fragment manager. register builds that callback from the given
 * LifecycleListenerRegistry only when the weak reference in listenerRef is empty, so later
 * activities reuse the first instance and its registry. unregister removes whichever instance
 * listenerRef still holds. Both methods lock on the class, so they never interleave on
 * listenerRef. Both catch every Throwable and report it as false, which covers a plain Activity
 * that is not a FragmentActivity, since the cast then throws ClassCastException.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.soltefen.mobile.agent.AndroidXFragmentCallbacks;
import com.soltefen.mobile.agent.LifecycleListenerRegistry;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;

public class AndroidxFragmentHooker {

    public static final Logger logger = LogFactory.getLogger(AndroidxFragmentHooker.class);

    // Shared androidx fragment lifecycle callbacks, reused for every activity
    public static WeakReference<Object> listenerRef = new WeakReference<>(null);

    static {
        if (AndroidxFragmentHooker.class.equals(1)){
            register(new Activity(), new LifecycleListenerRegistry());
            unregister(new Activity());
        }
    }

    /**
     * Returns true only when a callback is still cached and the activity's support fragment
     * manager is non-null. A collected reference gives false without touching the manager.
     */
    public synchronized static boolean unregister(Activity activity) {
        boolean unregistered = false;
        if (activity == null) {
            logger.log('d',  "Failed to Unregister androidx fragment life cycle callbacks ,activity == null ");
            return false;
        }
        logger.log('d',  "trying to Unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
        try {
            AndroidXFragmentCallbacks listener;
            Object objectRef = listenerRef.get();
            if (objectRef != null) {
                listener = (AndroidXFragmentCallbacks) objectRef;
                FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                if (supportFragmentManager != null) {
                    logger.log('i',  "Unregistering androidX fragment lifecycle listener %s from activity %s",listener, activity.getLocalClassName());
                    supportFragmentManager.unregisterFragmentLifecycleCallbacks(listener);
                    unregistered = true;
                }
            }
            logger.log('d', "Activity %s does not have fragment listener, not unregistering", activity.getLocalClassName());

        } catch (Throwable t) {
            logger.log('i',  "Could not unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
        }

        return unregistered;

    }


    /**
     * fragmentCoordinator is used only when no callback is cached, so a different registry passed
     * while the first callback lives is ignored. Returns true once registration went through.
     */
    public synchronized static boolean register(Activity activity, LifecycleListenerRegistry fragmentCoordinator) {
        boolean registered = false;
        if (activity == null) {
            logger.log('d',  "Failed to register androidx fragment life cycle callbacks , activity == null");
            return false;
        }
        if (fragmentCoordinator == null) {
            logger.log('w', "Can't hook activity as fragment coordinator is null");
            return false;
        }
        logger.log('d',  "trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
        try {
            AndroidXFragmentCallbacks listener;
            Object objectRef = listenerRef.get();

            if (objectRef != null) {
                listener = (AndroidXFragmentCallbacks) objectRef;
            } else {
                //in case listener not set yet
                listener = new AndroidXFragmentCallbacks(fragmentCoordinator);
                // Cached before the manager lookup, so the next activity reuses this same instance
                // for as long as it is reachable.
                listenerRef = new WeakReference<>(listener);
            }
            FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (supportFragmentManager != null) {
                // The true flag asks the manager to also report lifecycle events of child
                // fragments nested inside this activity's fragments.
                supportFragmentManager.registerFragmentLifecycleCallbacks(listener, true);
                logger.log('i', "registered androidx fragment life cycle callbacks!! ,activity: %s", activity.getLocalClassName());
                registered = true;
            }
            logger.log('i',  "Fragment activity %s wasn't hooked as fragment manager is null", activity.getLocalClassName());

        } catch (Throwable t) {
            logger.log('i',  "Could not register androidx fragment life cycle callbacks ..,activity: %s", activity.getLocalClassName());
        }

        return registered;

    }

}
