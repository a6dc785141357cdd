package com.soltefen.mobile.agent;

import android.content.Context;

import com.soltefen.mobile.payload.DeviceInfo;

import org.json.JSONObject;

/** Gives the current session's id to the parts that report it. */
public interface AgentInfoProvider {

    String getSessionId();

    void setSessionId(String sessionId);

    /** @return the session id that events are labelled with (the current session's id) */
    String getSessionInfo();

    /** @return the device description sent with events */
    DeviceInfo getDeviceInfo(Context context);

    /** @return the agent's own description (sdk version, sdk type...) sent with events */
    JSONObject getAgentInfo();

    String getAccountId();

    String getDeviceId(Context context);
}
