package com.soltefen.mobile.masking;

import com.soltefen.mobile.errors.GlassboxBaseException;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;

/**
 * Stage in processing line.
 * Every event goes through all its stages
 */
public interface ProcessingStage {
    /**
     * @return the next {@link ProcessingStage} for this event
     */
    ProcessingStage getNext();

    /**
     * Set the next stage for this event
     */
    void setNext(ProcessingStage next);

    /**
     * Dispatch the processing of raised event
     * onto the desired stage
     */
    void dispatch(EventHandler.EventType eventType, EventInfo eventInfo) throws GlassboxBaseException;
}
