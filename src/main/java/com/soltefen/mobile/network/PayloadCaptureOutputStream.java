/*
 * Tees every write to a wrapped OutputStream while copying a bounded prefix into an in-memory
 * buffer and counting every byte written. Each write forwards to the wrapped stream first and
 * captures afterwards, so if the wrapped write throws, nothing is counted or captured. Afterwards,
 * getCapturedBytes, getByteCount and isTruncated report the kept prefix, the total, and the flag
 * returned by HttpHeaderUtils; close closes both streams.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PayloadCaptureOutputStream extends OutputStream {

    public final OutputStream out;
    public final int maxPayloadSize;
    public final ByteArrayOutputStream buffer;
    public long byteCount;
    public boolean truncated = false;

    public static final Logger logger = LogFactory.getLogger(PayloadCaptureOutputStream.class);

    public PayloadCaptureOutputStream(OutputStream out, int maxPayloadSize) {
        if (out == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        this.maxPayloadSize = maxPayloadSize;
        this.out = out;
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * byteCount grows for every write, but copying stops once copyBytesLimited has returned true.
     */
    public final void capture(byte[] buffer, int offset, int read) {
            byteCount += read;
            if (!truncated) {
                truncated= HttpHeaderUtils.copyBytesLimited( buffer, offset, read, maxPayloadSize,
                        this.buffer,logger);
            }
    }

    public byte[] getCapturedBytes(){
        return this.buffer.toByteArray();
    }

    public long getByteCount() {
        return byteCount;
    }

    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public void close() throws IOException {
        try {
            buffer.close();
        } catch (Exception e) {
            logger.log('e', "Failed closing stream", e);
        }
        // Runs even when closing the buffer fails, because that failure is caught and logged
        // above.
        out.close();
    }

    @Override
    public boolean equals(Object obj) {
        return out.equals(obj);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public int hashCode() {
        return out.hashCode();
    }

    @Override
    public String toString() {
        return out.toString();
    }

    @Override
    public void write(int oneByte) throws IOException {
       out.write(oneByte);
       byteCount += 1;
       // Unlike capture, this path calls writeByteLimited even after truncated is already true,
       // and its return value overwrites the flag.
       truncated=HttpHeaderUtils.writeByteLimited(oneByte, maxPayloadSize, buffer, logger);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        capture(buffer,0,buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        capture(buffer,offset,count);
    }
}
