/*
 * Holds a single FragmentStateSink weakly and forwards created, paused and resumed keys to it.
 * Each forward is a no-op when no sink is set or the sink has been garbage-collected.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.agent.LifecycleListeners.FragmentStateSink;

import java.lang.ref.WeakReference;

public class WeakListenerHolder {

    public WeakReference<FragmentStateSink> listener;

    public void setListener(FragmentStateSink listener) {
        // A null argument keeps any previously set sink instead of clearing it.
        if (null != listener) {
            this.listener = new WeakReference<>(listener);
        }
    }

    public void forwardCreated(String key) {
        if (null != listener && null != listener.get()) {
            listener.get().onCreatedKey(key);
        }
    }

    public void forwardPaused(String key) {
        if (null != listener && null != listener.get()) {
            listener.get().onPausedKey(key);
        }
    }

    public void forwardResumed(String key) {
        if (null != listener && null != listener.get()) {
            listener.get().onResumedKey(key);
        }
    }
}
