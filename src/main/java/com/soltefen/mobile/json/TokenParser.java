package com.soltefen.mobile.json;

import com.soltefen.mobile.parser.DecodeException;

/**
 * A recursive, allocation-free JSON scanner over bytes (UTF-8 passes through untouched). Stops with a
 * {@link DecodeException} at the first ill-formed or missing byte, e.g. on a truncated captured body.
 */
public class TokenParser implements ITokenParser {

    public static final int MAX_DEPTH = 512;

    public static final byte[] TRUE = {'t', 'r', 'u', 'e'};
    public static final byte[] FALSE = {'f', 'a', 'l', 's', 'e'};
    public static final byte[] NULL = {'n', 'u', 'l', 'l'};

    @Override
    public void parse(byte[] payload, int offset, JsonScanner scanner) throws DecodeException {
        if (payload == null) {
            throw new DecodeException("No document", offset);
        }
        parseValue(payload, skipWhitespace(payload, offset), scanner, new Context(), -1, 0, 0);
    }

    /** Scans the value at pos, reports it, and returns the index following it. */
    public final int parseValue(byte[] b, int pos, JsonScanner scanner, Context context, int keyStart, int keyLength,
                                int depth) throws DecodeException {
        final boolean keyed = keyStart >= 0;
        final byte c = at(b, pos);
        final int type;
        final int end;
        int valueStart = pos;
        int valueLength;
        if (c == '{' || c == '[') {
            if (depth >= MAX_DEPTH) {
                throw new DecodeException("Document nested too deep", pos);
            }
            type = c == '{' ? TYPE_OBJECT : TYPE_ARRAY;
            context.set(keyed, type);
            scanner.onContainerStart(context, b, type, pos, pos + 1);
            end = type == TYPE_OBJECT ? parseObject(b, pos + 1, scanner, context, depth + 1)
                    : parseArray(b, pos + 1, scanner, context, depth + 1);
            valueLength = end - pos;
        } else if (c == '"') {
            type = TYPE_STRING;
            end = scanString(b, pos);
            valueStart = pos + 1;
            valueLength = end - 1 - valueStart;
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            type = TYPE_NUMBER;
            end = scanNumber(b, pos);
            valueLength = end - pos;
        } else {
            type = TYPE_LITERAL;
            end = scanLiteral(b, pos, c == 't' ? TRUE : c == 'f' ? FALSE : NULL);
            valueLength = end - pos;
        }
        context.set(keyed, type);
        if (keyed) {
            scanner.onValueEnd(context, b, keyStart, keyLength, valueStart, valueLength);
        } else {
            scanner.onElement(context, b, valueStart, valueLength);
        }
        return end;
    }

    public final int parseObject(byte[] b, int pos, JsonScanner scanner, Context context, int depth) throws DecodeException {
        pos = skipWhitespace(b, pos);
        if (at(b, pos) == '}') {
            return pos + 1;
        }
        while (true) {
            if (at(b, pos) != '"') {
                throw new DecodeException("Expected a key", pos);
            }
            final int keyEnd = scanString(b, pos);
            final int keyStart = pos + 1;
            final int keyLength = keyEnd - 1 - keyStart;
            scanner.onPathSegment(b, keyStart, keyLength);
            pos = skipWhitespace(b, keyEnd);
            if (at(b, pos) != ':') {
                throw new DecodeException("Expected ':'", pos);
            }
            pos = parseValue(b, skipWhitespace(b, pos + 1), scanner, context, keyStart, keyLength, depth);
            pos = skipWhitespace(b, pos);
            final byte c = at(b, pos);
            if (c == '}') {
                return pos + 1;
            }
            if (c != ',') {
                throw new DecodeException("Expected ',' or '}'", pos);
            }
            pos = skipWhitespace(b, pos + 1);
        }
    }

    public final int parseArray(byte[] b, int pos, JsonScanner scanner, Context context, int depth) throws DecodeException {
        pos = skipWhitespace(b, pos);
        if (at(b, pos) == ']') {
            return pos + 1;
        }
        while (true) {
            pos = skipWhitespace(b, parseValue(b, pos, scanner, context, -1, 0, depth));
            final byte c = at(b, pos);
            if (c == ']') {
                return pos + 1;
            }
            if (c != ',') {
                throw new DecodeException("Expected ',' or ']'", pos);
            }
            pos = skipWhitespace(b, pos + 1);
        }
    }

    /** @return the index following the closing quote of the string opening at pos */
    public static int scanString(byte[] b, int pos) throws DecodeException {
        int i = pos + 1;
        while (true) {
            final byte c = at(b, i);
            if (c == '"') {
                return i + 1;
            }
            i += c == '\\' ? 2 : 1;
        }
    }

    public static int scanNumber(byte[] b, int pos) throws DecodeException {
        int i = pos;
        if (b[i] == '-') {
            i++;
        }
        final int digitsStart = i;
        i = skipDigits(b, i);
        if (i == digitsStart) {
            throw new DecodeException("Expected a digit", i);
        }
        if (i < b.length && b[i] == '.') {
            final int fraction = ++i;
            i = skipDigits(b, i);
            if (i == fraction) {
                throw new DecodeException("Expected a digit", i);
            }
        }
        if (i < b.length && (b[i] == 'e' || b[i] == 'E')) {
            i++;
            if (i < b.length && (b[i] == '+' || b[i] == '-')) {
                i++;
            }
            final int exponent = i;
            i = skipDigits(b, i);
            if (i == exponent) {
                throw new DecodeException("Expected a digit", i);
            }
        }
        return i;
    }

    public static int scanLiteral(byte[] b, int pos, byte[] literal) throws DecodeException {
        for (int i = 0; i < literal.length; i++) {
            if (at(b, pos + i) != literal[i]) {
                throw new DecodeException("Unexpected character", pos + i);
            }
        }
        return pos + literal.length;
    }

    public static int skipDigits(byte[] b, int i) {
        while (i < b.length && b[i] >= '0' && b[i] <= '9') {
            i++;
        }
        return i;
    }

    public static int skipWhitespace(byte[] b, int i) {
        while (i < b.length && (b[i] == ' ' || b[i] == '\n' || b[i] == '\r' || b[i] == '\t')) {
            i++;
        }
        return i;
    }

    public static byte at(byte[] b, int pos) throws DecodeException {
        if (pos >= b.length) {
            throw new DecodeException("Unexpected end of document", pos);
        }
        return b[pos];
    }

    /** Resolves the escapes of a JSON string's text (a cut escape at the end is kept as is). */
    public static String unescape(String raw) {
        if (raw == null || raw.indexOf('\\') < 0) {
            return raw;
        }
        final StringBuilder out = new StringBuilder(raw.length());
        int i = 0;
        while (i < raw.length()) {
            final char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                out.append(c);
                i++;
                continue;
            }
            final char e = raw.charAt(i + 1);
            switch (e) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 6 <= raw.length()) {
                        try {
                            out.append((char) Integer.parseInt(raw.substring(i + 2, i + 6), 16));
                            i += 6;
                            continue;
                        } catch (NumberFormatException ignored) {
                            // kept as is below
                        }
                    }
                    out.append(raw, i, Math.min(raw.length(), i + 6));
                    i += 6;
                    continue;
                default: out.append(e); break;
            }
            i += 2;
        }
        return out.toString();
    }

    /** The current value's key-ness and type, reused through one scan. */
    public static class Context implements ParserContext {
        public boolean keyed;
        public int valueType;

        public final void set(boolean keyed, int valueType) {
            this.keyed = keyed;
            this.valueType = valueType;
        }

        @Override
        public boolean isMatched() {
            return keyed;
        }

        @Override
        public int getValueType() {
            return valueType;
        }

        @Override
        public String decode(String raw) {
            return valueType == TYPE_STRING ? unescape(raw) : raw;
        }
    }
}
