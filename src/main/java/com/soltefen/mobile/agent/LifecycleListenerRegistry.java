/*
 * Holds FragmentListeners and fans each fragment lifecycle event out to all of them in insertion
 * order. Both fragment-callback classes call its notify methods. Each listener is called inside
 * its own try/catch, so one listener throwing is logged and the remaining listeners still receive
 * the event.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.agent.LifecycleListeners.FragmentListener;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LifecycleListenerRegistry {

    public static final Logger logger = LogFactory.getLogger(LifecycleListenerRegistry.class);
    /**
     * Adds and removes are synchronized. Duplicates are allowed, so a listener added twice is
     * notified twice, and one removeListener call drops only its first occurrence.
     */
    public final Collection<FragmentListener> listeners = Collections.synchronizedList(new ArrayList<FragmentListener>());

    public void addListener(FragmentListener listener) {
        if (null != listener) {
            listeners.add(listener);
        }
    }

    public void removeListener(FragmentListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    public void notifyCreated(String fragmentName) {
        for (FragmentListener listener : listeners) {
            // Throwable is caught, not only Exception, so even an Error from one listener does not
            // stop the loop.
            try {
                listener.onCreated(fragmentName);
            } catch (Throwable t) {
                logger.log('e', "Exception when notifying listener %s on Fragment: %s created event", t, listener, fragmentName);
            }
        }
    }

    public void notifyResumed(EventInfo eventInfo) {
        for (FragmentListener listener : listeners) {
            try {
                // The name comes from eventInfo here, while notifyPaused takes it as a separate
                // argument.
                listener.onResumed(eventInfo.getFragmentName(), eventInfo);
            } catch (Throwable t) {
                logger.log('e', "Exception when notifying listener %s on Fragment: %s resumed event", t, listener, eventInfo.getFragmentName());
            }
        }
    }

    public void notifyPaused(String fragmentName, EventInfo eventInfo) {
        for (FragmentListener listener : listeners) {
            try {
                listener.onPaused(fragmentName, eventInfo);
            } catch (Throwable t) {
                logger.log('e', "Exception when notifying listener %s on Fragment: %s paused event", t, listener, eventInfo.getFragmentName());
            }
        }
    }

    public void notifyStarted(String fragmentName) {
        for (FragmentListener listener : listeners) {
            try {
                listener.onStarted(fragmentName);
            } catch (Throwable t) {
                logger.log('e', "Exception when notifying listener %s on Fragment: %s started event", t, listener, fragmentName);
            }
        }
    }


}
