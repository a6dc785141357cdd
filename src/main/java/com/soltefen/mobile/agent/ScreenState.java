package com.soltefen.mobile.agent;

/**
 * Two screen states: idle is 0 and active is 1.
 */
public interface ScreenState {

    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;

    int getState();
}
