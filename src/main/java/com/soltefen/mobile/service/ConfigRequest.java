package com.soltefen.mobile.service;

import com.soltefen.mobile.dispatch.DispatchTotals;
import com.soltefen.mobile.errors.ApplicationIdNotDefinedException;
import com.soltefen.mobile.event.EventType;

import java.net.ConnectException;
import java.util.Map;
import java.util.UUID;

/**
 * The requests the SDK makes to the collector server: key and application configuration, event uploads.
 */
public interface ConfigRequest {

    /** GETs the key configuration, JSON {@code {"key": <base64 X.509 RSA public key>}}. */
    String fetchKeyConfiguration() throws ConnectException, ApplicationIdNotDefinedException;

    /** GETs the application configuration with the given extra headers (e.g. the wrapped client key). */
    String fetchApplicationConfiguration(Map<String, String> headers) throws ApplicationIdNotDefinedException, ConnectException;

    /** Pings the configuration URL. */
    boolean requestConfiguration();

    /** Encrypts the event JSON with the payload key and posts it to the event URL. */
    boolean sendJson(String json, String mobileSessionId, int hitId, EventType event, UUID correlationId, String commandGroupKey,
                     DispatchTotals bytesUploaded, String integrationId);

    /** Posts already encrypted event metadata to the event URL. */
    boolean sendMetadata(byte[] encryptedMetadata, String mobileSessionId, int hitId, EventType event, String batchKey, UUID correlationId,
                         String commandGroupKey, DispatchTotals bytesUploaded, String integrationId, boolean indexDb);

    /** Encrypts a screenshot with the payload key and posts it to the screenshot URL. */
    boolean sendScreenshot(byte[] screenshot, String mobileSessionId, int hitId, UUID correlationId, DispatchTotals bytesUploaded,
                           String integrationId);

    /** Posts an already encrypted screenshot to the screenshot URL. */
    boolean sendBatchWithUuid(byte[] encryptedMetadata, String mobileSessionId, int hitId, String commandGroupKey, UUID correlationId,
                              DispatchTotals bytesUploaded, String integrationId);

    /** Posts one part of a batch (type 0 metadata, 1 snapshot) to the batch URL. */
    boolean sendBatch(byte[] encryptedMetadata, String mobileSessionId, int hitId, String batchKey, int type, DispatchTotals bytesUploaded,
                      String integrationId, boolean isVideo);
}
