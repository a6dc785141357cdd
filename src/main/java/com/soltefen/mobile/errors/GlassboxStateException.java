/*
 * Unchecked exception with an optional reason, shaped like GlassboxRuntimeException.
 */
package com.soltefen.mobile.errors;

public class GlassboxStateException extends RuntimeException {

    public GlassboxStateException(){
        super();
    }

    public GlassboxStateException(String reason) {
        super(reason);
    }
}
