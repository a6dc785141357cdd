/*
 * Subtype of InterruptedException, so handlers for InterruptedException also catch it; the message
 * is optional.
 */
package com.soltefen.mobile.errors;

public class RecordingInterruptedException extends InterruptedException {

    public RecordingInterruptedException() {
        super();
    }

    public RecordingInterruptedException(String message) {
        super(message);
    }

}
