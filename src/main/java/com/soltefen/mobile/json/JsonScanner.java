package com.soltefen.mobile.json;

import com.soltefen.mobile.json.ITokenParser.ParserContext;

/**
 * Receives what an {@link ITokenParser} finds. Positions are indexes in the scanned body; a string's
 * range excludes its quotes. Each object member gives onPathSegment (its key) then, once its value is
 * scanned, onValueEnd; arrays add no path segment.
 */
public interface JsonScanner {

    /** An object member's key, before its value is scanned. */
    void onPathSegment(byte[] payload, int pathStart, int pathLen);

    /** An object or array starts at valueStart; valueEnd is the end of its opening bracket. */
    void onContainerStart(ParserContext context, byte[] payload, int valueType, int valueStart, int valueEnd);

    /** An object member's value was scanned. */
    void onValueEnd(ParserContext context, byte[] payload, int keyStart, int keyLength, int valueStart, int valueLength);

    /** A value with no key (an array element or the root) was scanned. */
    default void onElement(ParserContext context, byte[] payload, int valueStart, int valueLength) {
    }
}
