package com.soltefen.mobile.network;

import com.soltefen.mobile.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpHeaderUtils {

    /**
     * Creates the list on first use and stores it. An existing list is appended to in place, so
     * put only matters for the new one.
     */
    public static void appendHeader(Map<String, List<String>> map, String field, String newValue) {
        List<String> headerValues = map.get(field);
        if (headerValues == null) {
            headerValues = new ArrayList<>();
        }
        headerValues.add(newValue);
        map.put(field, headerValues);
    }

    /**
     * @param value  byte to write to stream
     * @param limit      total number of bytes allowed for this stream
     * @param stream     {@link ByteArrayOutputStream} that is written to
     * @param logger     for logging errors
     * @return true if the byte was not written to the stream because the limit of bytes was reached.
     * In case of any error false is returned.
     */
    public static boolean writeByteLimited(int value, int limit, ByteArrayOutputStream stream, Logger logger) {
        try {
            // Example: with limit 4 and 4 bytes already buffered, the byte is dropped and true is
            // returned. A write error is logged and yields false.
            if (stream.size() < limit) {
                stream.write(value);
            } else {
                return true;
            }
        } catch (Exception e){
            logger.log('e', "Failed writing to stream", e);
        }
        return false;
    }

    /** In case byte array parameter is larger than the limit defined, only as much as possible is written to the stream
     *
     * @param src Array of bytes from which data is written into the stream
     * @param off Offset of the src array from which bytes are being written
     * @param len Number of bytes in src array intended to be written
     * @param limit Limit of the stream that can not be exceeded.
     * @param stream Stream to write data to.
     * @param logger For logging errors.
     * @return true if the amount of bytes in the array was larger than what could be written;
     * false otherwise, and in case of any error.
     */
    public static boolean copyBytesLimited(byte[] src, int off, int len, int limit, ByteArrayOutputStream stream, Logger logger) {
        try {
            // Example: limit 10, 7 bytes buffered, len 5 writes 3 bytes and returns true. If the
            // stream already holds the limit or more, nothing is written.
            int bytesToWrite = Math.min(len,limit - stream.size());
            if(bytesToWrite > 0){
                stream.write(src, off, bytesToWrite);
            }
            return len > bytesToWrite;

        } catch (Exception e) {
            logger.log('e', "Failed writing to stream", e);
        }
        return false;
    }

    public static void setHeader(Map<String, List<String>> headers, String field, String newValue) {
        // A fresh list per call, so earlier values for the field are discarded rather than edited.
        ArrayList<String> values = new ArrayList<>();
        values.add(newValue);
        headers.put(field, values);
    }
}
