package com.soltefen.mobile.errors;

/** A processor stopped the processing of an event. */
public class ProcessingAbortedException extends RuntimeException {

    public ProcessingAbortedException(String reason) {
        super(reason);
    }
}
