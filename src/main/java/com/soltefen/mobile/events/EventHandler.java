/*
 * Declares a lifecycle listener that also receives an activity with a nanosecond timestamp, and
 * names the kinds of events as enum constants.
 */
package com.soltefen.mobile.events;

import android.app.Activity;

import com.soltefen.mobile.lifecycle.LifecycleNotifier;

public interface EventHandler extends LifecycleNotifier.Listener {
    void handleActivity(Activity activity, long nanoTimestamp);

    public static enum EventType {
        Touch, Activity, Fragment, StartScreenName, Key, Tilt, View, Web, Dialog, Crash, Custom, sessionAggregation, PayLoad, PageUnload, AppBackground, Debug, Metrics, NetworkConnected, NetworkLost
    }
}
