/*
 * Passes reads through from the wrapped InputStream, counts every byte returned, and copies a
 * bounded prefix into a buffer through HttpHeaderUtils. flushPayload reports the same byte array,
 * the total count and the captureComplete flag to each listener, and the flushed flag limits this
 * to one time even if end of stream is followed by close. A listener added after that point
 * receives nothing.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * PayloadCaptureStream wraps an {@link InputStream} and notifies registered listeners of the captured payload
 * once the end of the stream is reached or the stream is closed.
 */
public class PayloadCaptureStream extends InputStream {

    public final InputStream inner;
    public final ByteArrayOutputStream buffer;
    public final int maxPayloadSize;

    public long byteCount;

    public static final Logger logger = LogFactory.getLogger(PayloadCaptureStream.class);
    public final Collection<PayloadListener> listeners = new ArrayList<>(1);
    /**
     * Once true, further reads are still counted but no longer copied.
     */
    public boolean captureComplete = false;
    public boolean flushed = false;


    public PayloadCaptureStream(InputStream in, int maxPayloadSize) {
        if (in == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        this.maxPayloadSize = maxPayloadSize;
        this.inner = in;
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * Sends the same array to every listener. An exception from one listener is logged and the
     * remaining listeners are still called.
     */
    public final void flushPayload() {
        if (!flushed){
            flushed = true;
            byte[] buf = buffer.toByteArray();
            for (PayloadListener listener : listeners) {
                try {
                    listener.onPayload(buf, byteCount,captureComplete);
                } catch (Exception e) {
                    logger.log('e', "Failed handling payload event", e);
                }
            }
        }
    }

    @Override
    public int available() throws IOException {
        return inner.available();
    }

    @Override
    public void close() throws IOException {
        try {
            flushPayload();
            // Closed only after flushPayload has handed out the bytes; the inner stream is closed
            // even if this step fails.
            buffer.close();
        } catch (Exception e) {
            logger.log('e', "Failed closing stream", e);
        }
        inner.close();
    }

    @Override
    public boolean equals(Object obj) {
        return inner.equals(obj);
    }

    @Override
    public int hashCode() {
        return inner.hashCode();
    }

    @Override
    public void mark(int readlimit) {
        inner.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return inner.markSupported();
    }

    public void addListener(PayloadListener listener){
        listeners.add(listener);
    }

    @Override
    public int read() throws IOException {
        int readByte = inner.read();
        if (readByte != -1) {
            byteCount += 1;
            if (!captureComplete) {
                captureComplete = HttpHeaderUtils.writeByteLimited(readByte, maxPayloadSize, buffer, logger);
            }
        } else {
            flushPayload();
        }
        return readByte;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int read = inner.read(buffer);
        // A return of -1 makes capture flush the listeners, and a return of 0 adds nothing.
        capture(buffer, 0, read);
        return read;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = inner.read(buffer, offset, length);
        capture(buffer, offset, read);
        return read;
    }

    /**
     * Every non-negative count is added to byteCount, while copying stops once copyBytesLimited
     * has returned true.
     */
    public final void capture(byte[] buffer, int offset, int read) {
        if (read > -1) {
            byteCount += read;
            if (!captureComplete) {
                captureComplete = HttpHeaderUtils.copyBytesLimited(buffer, offset, read, maxPayloadSize, this.buffer,logger);
            }
        } else{
            flushPayload();
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        inner.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skipped bytes bypass both the count and the capture buffer.
        return inner.skip(byteCount);
    }

    @Override
    public String toString() {
        return inner.toString();
    }
}
