/*
 * Combines seven listener roles in one interface, so a single object can be registered with
 * ActivityLifecycleDispatcher as both a loaded and a removed listener and also serve object,
 * string, fragment, view-filter and snapshot callbacks.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.agent.LifecycleListeners.ActivityEventListener;
import com.soltefen.mobile.agent.LifecycleListeners.ActivityLifecycleListener;
import com.soltefen.mobile.agent.LifecycleListeners.FragmentListener;
import com.soltefen.mobile.agent.LifecycleListeners.ObjectEventListener;
import com.soltefen.mobile.agent.LifecycleListeners.SnapshotListener;
import com.soltefen.mobile.agent.LifecycleListeners.StringEventListener;
import com.soltefen.mobile.agent.LifecycleListeners.ViewFilter;

public interface AgentActivityListener extends ActivityLifecycleListener,
        ActivityEventListener,
        ObjectEventListener,
        StringEventListener,
        FragmentListener,
        ViewFilter,
        SnapshotListener {
}
