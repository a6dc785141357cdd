package com.soltefen.mobile.payload;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The masking actions for the request and the response of the URLs matching a pattern.
 */
public class MaskingFilter {

    public final Pattern pattern;
    public final Collection<MaskAction> requestChunks;
    public final Collection<MaskAction> responseChunks;

    public MaskingFilter(Pattern pattern, Collection<MaskAction> requestChunks, Collection<MaskAction> responseChunks) {
        this.pattern = pattern;
        this.requestChunks = requestChunks;
        this.responseChunks = responseChunks;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Collection<MaskAction> getRequestChunks() {
        return requestChunks;
    }

    public Collection<MaskAction> getResponseChunks() {
        return responseChunks;
    }
}
