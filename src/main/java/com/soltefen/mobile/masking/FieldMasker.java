/*
 * Overwrites, in place, the body bytes of values whose key contains any of the given byte
 * patterns, filling them with MASK_BYTE so the body length is kept. maskField decodes the body
 * with a DefaultDecoder whose listener is called back during decoding. onKey records the start of
 * each matching key, and onKeyValue records the value's byte range and clears that key's pending
 * match. If decoding fails while a matched key is still pending, the body is masked from the first
 * ':' after that key to its end. matchIndices is per-instance state cleared at the start of each
 * call, and the same payload object is always returned.
 */
package com.soltefen.mobile.masking;

import android.util.Pair;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.HttpPayload;
import com.soltefen.mobile.parser.DecodeException;
import com.soltefen.mobile.parser.Decoder;
import com.soltefen.mobile.parser.DecoderListener;
import com.soltefen.mobile.parser.DefaultDecoder;
import com.soltefen.mobile.util.ByteArrays;
import com.soltefen.mobile.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FieldMasker {

    public static final Logger LOG = LogFactory.getLogger(FieldMasker.class);

    public final ArrayList<Integer> matchIndices = new ArrayList<>();

    public static final byte MASK_BYTE = (byte) 48;

    /**
     * Returns the payload untouched when patterns are null or empty, or when the payload or its
     * body is null.
     */
    public HttpPayload maskField(final HttpPayload payload, Collection<byte[]> fieldPatterns) {
        try {
            // Cleared before the early return so no match from an earlier call survives into this
            // one.
            matchIndices.clear();
            if (CollectionUtils.isNullOrEmpty(fieldPatterns) || payload == null || payload.getBody() == null) {
                return payload;
            } else {

                final ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
                Decoder decoder = new DefaultDecoder();
                try {

                    decoder.decode(payload.getBody(), 0, new DecoderListener() {

                        @Override
                        public void onElement(Decoder.Element fieldName, byte[] body, int keyPos, int start, int end) {
                            //no-op
                        }

                        @Override
                        public void onKeyValue(Decoder.Element fieldName, byte[] body, int keyPos, int keyLength,
                                               int valueStart, int valueLength) {
                            // The search covers the key's bytes from keyPos to keyPos + keyLength;
                            // on a match, the value bytes from valueStart up to valueStart +
                            // valueLength are queued for masking.
                            boolean valueContainsFieldPattern = containsAny(keyPos, payload, keyLength, fieldPatterns);
                            if (valueContainsFieldPattern) {
                                ranges.add(new Pair<>(valueStart, valueStart + valueLength));
                                // The Integer cast selects remove(Object), removing the key
                                // position itself rather than the element at that index; only keys
                                // whose value never completed stay pending.
                                matchIndices.remove((Integer) keyPos);
                            }
                        }

                        @Override
                        public void onKey(byte[] body, int start, int end) {
                            if (containsAny(start, payload, end, fieldPatterns)) {
                                matchIndices.add(start);
                            }
                        }
                    });

                } catch (DecodeException e) {
                    // Only a decode failure after a matched but unfinished key triggers masking to
                    // the end.
                    if (!matchIndices.isEmpty()) {
                        //there was a match but document is ill-formed, mask till the end
                        int matchedPatternStartIndex = matchIndices.get(0);
                        if (matchedPatternStartIndex != -1) {
                            int endOfDocumentIndex = payload.getBody().length;

                            // locate the value separator
                            int separatorPosition = ByteArrays.indexOfInRange(payload.getBody(), ":".getBytes(), matchedPatternStartIndex, payload.getBody().length);
                            // For a 20-byte body with ':' at 10, bytes 11 to 19 are masked; with
                            // ':' at 19 nothing is masked, because 20 > 20 is false.
                            if (separatorPosition != -1 && endOfDocumentIndex > separatorPosition + 1) {
                                // mask from the position following the separator to the end
                                ranges.add(new Pair<>(separatorPosition + 1, endOfDocumentIndex));
                            }
                        }
                    }
                }

                if (!ranges.isEmpty()) {
                    for (Pair<Integer, Integer> range : ranges) {
                        // The end index is exclusive; a range outside the body throws and is
                        // caught below, leaving ranges filled so far masked.
                        Arrays.fill(payload.getBody(), range.first, range.second, MASK_BYTE);
                    }
                }
                return payload;
            }
        } catch (Exception e) {
            // Any failure is logged and the payload is returned as it stands.
            LOG.log('e', "Error while trying to mask field ", e);
        }
        return payload;
    }

    /**
     * Searches the body from valueStart to valueStart + valueEnd, treating the third argument as a
     * length; it returns true on the first pattern found.
     */
    public final boolean containsAny(int valueStart, HttpPayload payload, int valueEnd, Collection<byte[]> fieldPatterns) {
        for (byte[] pattern : fieldPatterns) {
            if (ByteArrays.indexOfInRange(payload.getBody(), pattern, valueStart, valueStart + valueEnd) != -1) {
                return true;
            }
        }
        return false;
    }

}
