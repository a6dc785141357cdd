package com.soltefen.mobile.network;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * One HTTP capture rule of the "rawCapture" configuration: which exchanges are captured (sample rate, status codes,
 * hosts, content types, URL patterns) and how many body bytes are kept.
 */
public class CapturePolicy {

    public final int maxPayloadSize;
    public final int sampleRate;
    public final Collection<Integer> statusCodes;
    public final Collection<String> hosts;
    public final Collection<String> contentTypes;
    public final Collection<Pattern> urlRegexToInclude;
    public final Collection<Pattern> urlRegexToExclude;

    public CapturePolicy(int maxPayloadSize, int sampleRate, Collection<Integer> statusCodes, Collection<String> hosts,
                         Collection<String> contentTypes, Collection<Pattern> urlRegexToInclude,
                         Collection<Pattern> urlRegexToExclude) {
        this.maxPayloadSize = maxPayloadSize;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.urlRegexToInclude = urlRegexToInclude;
        this.urlRegexToExclude = urlRegexToExclude;
    }

    public int getMaxPayloadSize() {
        return maxPayloadSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public Collection<Integer> getStatusCodes() {
        return statusCodes;
    }

    public Collection<String> getHosts() {
        return hosts;
    }

    public Collection<String> getContentTypes() {
        return contentTypes;
    }

    public Collection<Pattern> getUrlRegexToInclude() {
        return urlRegexToInclude;
    }

    public Collection<Pattern> getUrlRegexToExclude() {
        return urlRegexToExclude;
    }

    /** The number of request body bytes a wrapped connection keeps. */
    public int getCaptureOptions() {
        return maxPayloadSize;
    }

    /** The number of response body bytes a wrapped connection keeps. */
    public int getCaptureLimit() {
        return maxPayloadSize;
    }

    @Override
    public String toString() {
        return String.format("[maxPayloadSize=%d; sampleRate=%d; statusCodes=%s; hosts=%s; contentTypes=%s; include=%s; exclude=%s]",
                maxPayloadSize, sampleRate, statusCodes, hosts, contentTypes, urlRegexToInclude, urlRegexToExclude);
    }
}
