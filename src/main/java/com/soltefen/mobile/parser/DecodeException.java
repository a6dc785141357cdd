package com.soltefen.mobile.parser;

/**
 * Raised by the byte-level JSON scanners when a document is ill-formed or truncated.
 */
public class DecodeException extends Exception {

    public final int position;

    public DecodeException(String message, int position) {
        super(message + " at " + position);
        this.position = position;
    }

    /** @return the index in the body where decoding stopped */
    public int getPosition() {
        return position;
    }
}
