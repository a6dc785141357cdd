package com.soltefen.mobile.events;

import com.soltefen.mobile.event.EventType;

/**
 * Sends its own content through a {@code ConfigRequest} in its {@code send} method.
 */
public interface Event extends EventConfig {

    int getEventNumber();

    void clearPayload();

    EventType getEventType();

    String getStorageKey();

    String getDescription();

    void updateModel();

    /**
     * In EventImpl, index 0 tracks the first batch part and index 1, if present, the second.
     */
    int[] getBatchFlags();

    String getEncryption();

    String getIntegrationId();

    boolean isEncrypted();

    int getBatchSize();

    boolean isPartial();

    String getCorrelationId();

    SizedBytes getVisualPayload();

    byte[] getMetadataPayload();
}
