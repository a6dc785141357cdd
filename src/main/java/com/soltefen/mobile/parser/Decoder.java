package com.soltefen.mobile.parser;

import com.soltefen.mobile.json.ITokenParser;

/**
 * Decodes a JSON body in place, reporting its keys and values by position to a {@link DecoderListener}.
 */
public interface Decoder {

    /** Kinds of decoded value. */
    enum Element {
        OBJECT, ARRAY, STRING, NUMBER, LITERAL;

        public static Element of(int tokenType) {
            switch (tokenType) {
                case ITokenParser.TYPE_OBJECT:
                    return OBJECT;
                case ITokenParser.TYPE_ARRAY:
                    return ARRAY;
                case ITokenParser.TYPE_STRING:
                    return STRING;
                case ITokenParser.TYPE_NUMBER:
                    return NUMBER;
                default:
                    return LITERAL;
            }
        }
    }

    /** Decodes the JSON value starting at offset; throws when the body is ill-formed or truncated. */
    void decode(byte[] body, int offset, DecoderListener listener) throws DecodeException;
}
