/*
 * Unchecked exception with an optional reason and no cause.
 */
package com.soltefen.mobile.errors;

public class GlassboxRuntimeException extends RuntimeException {

    public GlassboxRuntimeException(){
        super();
    }

    public GlassboxRuntimeException(String reason) {
        super(reason);
    }
}
