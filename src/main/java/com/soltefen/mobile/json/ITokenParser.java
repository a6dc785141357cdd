package com.soltefen.mobile.json;

import com.soltefen.mobile.parser.DecodeException;

/**
 * Scans a JSON document byte by byte, without building it, and reports keys and values by their
 * positions in the body to a {@link JsonScanner}.
 */
public interface ITokenParser {

    int TYPE_OBJECT = 1;
    int TYPE_ARRAY = 2;
    int TYPE_STRING = 3;
    int TYPE_NUMBER = 4;
    /** true, false or null */
    int TYPE_LITERAL = 5;

    /** Scans the JSON value starting at offset; throws when the document is ill-formed or truncated. */
    void parse(byte[] payload, int offset, JsonScanner scanner) throws DecodeException;

    /** The state of the value being reported. */
    interface ParserContext {

        /** @return whether the current value is an object member (has a key), not an array element or the root */
        boolean isMatched();

        /** @return the type (TYPE_*) of the current value */
        int getValueType();

        /** @return the current value's text as reported: JSON string escapes resolved for strings, as is otherwise */
        String decode(String raw);
    }
}
