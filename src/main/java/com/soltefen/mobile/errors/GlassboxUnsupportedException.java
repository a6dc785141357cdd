/*
 * Unchecked exception built from nothing, from a reason, or from another throwable.
 */
package com.soltefen.mobile.errors;

public class GlassboxUnsupportedException extends RuntimeException {

    public GlassboxUnsupportedException(){
        super();
    }

    public GlassboxUnsupportedException(String reason) {
        super(reason);
    }

    public GlassboxUnsupportedException(Throwable throwable){
        // Only the throwable's message is kept, not the throwable as cause.
        this(throwable.getMessage());
    }

}
