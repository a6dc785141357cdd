package com.soltefen.mobile.errors;

/** An event could not be processed by a stage of the processing chain. */
public class EventProcessingException extends GlassboxBaseException {

    public EventProcessingException(String reason) {
        super(reason);
    }
}
