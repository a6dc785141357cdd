package com.soltefen.mobile.errors;

import com.soltefen.mobile.exceptions.GlassboxRecordingException;

public class ApplicationIdNotDefinedException extends GlassboxRecordingException {

    public ApplicationIdNotDefinedException(String message) {
        super(String.format("Application id %s not defined", message));
    }
}
