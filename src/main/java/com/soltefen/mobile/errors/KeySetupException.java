package com.soltefen.mobile.errors;

/** An encryption key could not be set up from the configuration. */
public class KeySetupException extends RuntimeException {

    public KeySetupException(String reason) {
        super(reason);
    }
}
