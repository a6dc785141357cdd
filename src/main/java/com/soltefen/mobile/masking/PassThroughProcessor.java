package com.soltefen.mobile.masking;

import com.soltefen.mobile.errors.EventProcessingException;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventHandler.EventType;

/**
 * This class passes every event on,
 * no filtering is done at all with this given data
 */
public class PassThroughProcessor extends EventProcessor {

    /**
     * Every event is reported as processed without being read or changed, so this processor never
     * discards anything.
     */
    @Override
    public ProcessResult process(EventInfo event, EventType type) throws EventProcessingException {
        return ProcessResult.Processed;
    }

}
