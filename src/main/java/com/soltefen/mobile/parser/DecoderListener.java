package com.soltefen.mobile.parser;

/**
 * Receives what a {@link Decoder} finds. Positions are indexes in the body; the range of a key or a
 * string value excludes its quotes.
 */
public interface DecoderListener {

    /** A value with no key (an array element or the root), from start to end (exclusive); keyPos is -1. */
    void onElement(Decoder.Element element, byte[] body, int keyPos, int start, int end);

    /** An object member whose value was decoded. */
    void onKeyValue(Decoder.Element element, byte[] body, int keyPos, int keyLength, int valueStart, int valueLength);

    /** An object member's key (start and length), before its value is decoded. */
    void onKey(byte[] body, int start, int length);
}
