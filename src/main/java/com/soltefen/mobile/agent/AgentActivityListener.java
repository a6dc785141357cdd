package com.soltefen.mobile.agent;

import com.soltefen.mobile.agent.ActivityListeners.ActivityLifecycleListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityLoadedListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityNavigationListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityRemovedListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityResumeListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityStartListener;
import com.soltefen.mobile.agent.ActivityListeners.ActivityWindowListener;

public interface AgentActivityListener extends ActivityLoadedListener,
        ActivityRemovedListener,
        ActivityWindowListener,
        ActivityResumeListener,
        ActivityStartListener,
        ActivityLifecycleListener,
        ActivityNavigationListener {
}
