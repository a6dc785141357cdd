package com.soltefen.mobile.parser;

import com.soltefen.mobile.json.ITokenParser;
import com.soltefen.mobile.json.JsonScanner;
import com.soltefen.mobile.json.TokenParser;

/**
 * The {@link Decoder} over the byte-level {@link TokenParser}.
 */
public class DefaultDecoder implements Decoder {

    public final ITokenParser parser = new TokenParser();

    @Override
    public void decode(byte[] body, int offset, final DecoderListener listener) throws DecodeException {
        parser.parse(body, offset, new JsonScanner() {
            @Override
            public void onPathSegment(byte[] payload, int pathStart, int pathLen) {
                listener.onKey(payload, pathStart, pathLen);
            }

            @Override
            public void onContainerStart(ITokenParser.ParserContext context, byte[] payload, int valueType, int valueStart, int valueEnd) {
            }

            @Override
            public void onValueEnd(ITokenParser.ParserContext context, byte[] payload, int keyStart, int keyLength, int valueStart, int valueLength) {
                listener.onKeyValue(Element.of(context.getValueType()), payload, keyStart, keyLength, valueStart, valueLength);
            }

            @Override
            public void onElement(ITokenParser.ParserContext context, byte[] payload, int valueStart, int valueLength) {
                listener.onElement(Element.of(context.getValueType()), payload, -1, valueStart, valueStart + valueLength);
            }
        });
    }
}
