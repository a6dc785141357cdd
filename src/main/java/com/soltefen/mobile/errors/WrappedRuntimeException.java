/*
 * Unchecked exception holding only a message.
 */
package com.soltefen.mobile.errors;

public class WrappedRuntimeException extends RuntimeException {

    public WrappedRuntimeException(String message) {
        super(message);
    }

    public WrappedRuntimeException(Throwable thr) {
        // Copies the throwable's message but does not keep the throwable as cause.
        this(thr.getMessage());
    }
}
