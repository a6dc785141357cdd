package com.soltefen.mobile.agent;

import com.soltefen.mobile.events.EventInfo;

/**
 * Listens to view updates.
 */
public interface ViewUpdateListener {

    /**
     * a view was updated
     *
     * @param eventInfo the event info
     * @param time      the time of the event
     */
    void onUpdate(EventInfo eventInfo, long time);


    /**
     * a view was removed
     *
     * @param eventInfo the event info
     */
    void onRemove(EventInfo eventInfo);

}
