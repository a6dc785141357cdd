package com.soltefen.mobile.network;

import java.io.IOException;

/**
 * PayloadCaptureStream calls onPayload at most once per stream, when the stream ends or is closed.
 */
public interface PayloadListener{

    /**
     * Notifies the captured http payload and byte count.
     * @param payload the captured bytes
     * @param byteCount the total number of bytes passed through the stream
     * @param captureComplete whether the capture limit was reached
     */
    void onPayload(byte[] payload, long byteCount,boolean captureComplete) throws IOException;


    /**
     * Notifies the http response code.
     * @param responseCode the response code
     */
    void onResponseCode(int responseCode) throws IOException;

}
