package com.soltefen.mobile.lifecycle;

/**
 * Notifications about the device and agent state that are not tied to a screen.
 */
public interface LifecycleNotifier {

    /** Receives connectivity changes and the connection of a (web) detector. */
    interface Listener {
        void onConnectivityChanged(boolean connected);

        void onDetectorConnected(Object originFeature);
    }
}
