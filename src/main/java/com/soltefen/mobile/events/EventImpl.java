/*
 * Holds one event's payloads and identifiers and sends them through a ConfigRequest. Three
 * constructors build plain-description events, encrypted-metadata events with a storage key, and
 * model-backed events that take their numbers from static counters shared by every instance. send
 * routes batch-type events to sendBatch, which sends up to two parts through sendParts and records
 * each success in batchFlags so a later call skips parts already sent; every other type goes to
 * sendSingle, which sends the visual payload first and then the description or metadata.
 * resetCounters returns both static counters to 1.
 */
package com.soltefen.mobile.events;

import android.text.TextUtils;

import com.soltefen.mobile.dispatch.DispatchTotals;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.ModelData;
import com.soltefen.mobile.service.ConfigRequest;

import java.util.Arrays;
import java.util.UUID;

public class EventImpl implements Event {
    public static final Logger LOG = LogFactory.getLogger(EventImpl.class);

    /**
     * Advanced only by the model-backed constructor: by 1 for an event without a visual payload
     * and by 2 for one with it.
     */
    public static int eventCounter = 1;     // next eventNumber that will be set
    /**
     * Set only by the model-backed constructor when the event has a visual payload; that
     * constructor and updateModel copy it into ModelData.
     */
    public static int lastEventNumber = 1;  // last EventNumber
    /**
     * Values held in batchFlags; sendBatch skips a slot holding STATE_SENT and writes STATE_SENT
     * once that part succeeds.
     */
    public static final int STATE_SENT = -1;
    public static final int STATE_PENDING = 0;
    public static final int STATE_ACTIVE = 1;

    public ModelData modelData;
    public SizedBytes visualPayload;
    /**
     * One slot per batch part, index 0 for the first part and index 1, when present, for the
     * second; null on model-backed events until setEnabled or sendBatch fills it.
     */
    public int[] batchFlags;

    public String description;
    public final EventType eventType;
    public UUID correlationUuid;
    public final boolean encrypted;
    public final boolean partial;
    public final int eventNumber;
    public final int batchSize;
    public final String integrationId;
    public final String sessionId;
    public final String encryption;
    public final byte[] metadataPayload;
    public final String storageKey;

    /**
     * Lets toString print NULL for missing fields.
     */
    public static String toSafeString(Object obj) {
        return (obj != null) ? obj.toString() : "NULL";
    }

    public static int getLastEventNumber() {
        return lastEventNumber;
    }

    public static int getEventCounter() {
        return eventCounter;
    }

    public static void resetLastEventNumber() {
        lastEventNumber = -1;
    }

    public static void resetCounters() {
        eventCounter = 1;
        lastEventNumber = 1;
    }

    // Event with a plain description
    public EventImpl(String sessionId, EventType eventType, String description, SizedBytes snapshotAsBytes,
                     int lastEventNum, String userId, String aUdid, int batchSizeCount, String integrationId) {
        // Plain-description constructor: no storage key or metadata, not encrypted, and the event
        // number is taken as given rather than from the static counters.
        this.description = description;
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.eventType = eventType;
        this.visualPayload = snapshotAsBytes;
        this.eventNumber = lastEventNum;
        this.encryption = aUdid;

        this.storageKey = null;
        this.metadataPayload = null;
        this.encrypted = false;
        this.partial = false;
        // userId must be null, empty or a valid UUID string, as UUID.fromString throws
        // IllegalArgumentException otherwise.
        if (!TextUtils.isEmpty(userId)) {
            this.correlationUuid = UUID.fromString(userId);
        } else {
            this.correlationUuid = null;
        }
        this.batchSize = batchSizeCount;
        // Only the first batch part exists, and since the flags are already set, setEnabled has no
        // effect on this event.
        this.batchFlags = new int[] { STATE_PENDING };
    }

    // Event with an encrypted metadata payload
    public EventImpl(String sessionId, EventType eventType, byte[] metadata, SizedBytes snapshotAsBytes,
                     int lastEventNum, String storageKey_, String userId, String anEncryptionkey,
                     int batchSizeCount, String integrationId, boolean partial, int[] batchFlags) {
        // Encrypted-metadata constructor: encrypted is always true here, so sendSingle uses
        // sendBatchWithUuid and sendMetadata; batchFlags is stored as passed and may be null.
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.eventType = eventType;
        this.visualPayload = snapshotAsBytes;
        this.eventNumber = lastEventNum;
        this.storageKey = storageKey_;
        this.metadataPayload = metadata;
        this.encryption = anEncryptionkey;
        this.encrypted = true;
        this.partial = partial;

        if (!TextUtils.isEmpty(userId)) {
            this.correlationUuid = UUID.fromString(userId);
        } else {
            this.correlationUuid = null;
        }
        this.batchSize = batchSizeCount;
        this.batchFlags = batchFlags;
        this.description = null;
    }

    // Event whose description comes from the model data; takes the next event number
    public EventImpl(String sessionId, EventType eventType, UUID correlationUuid, ModelData modelData, SizedBytes visual,
                      String aUdid, String aIntegrationId) {
        // Model-backed constructor: modelData must be non-null since it is dereferenced below, and
        // description stays null until getDescription reads it from the model.
        this.sessionId = sessionId;
        this.integrationId = aIntegrationId;
        this.visualPayload = visual;
        this.eventType = eventType;
        this.encryption = aUdid;

        // Event Numbers
        eventNumber = eventCounter;
        // Example: with eventCounter at 5 and a visual payload, this event gets 5, lastEventNumber
        // becomes 5 and the counter 7, reserving 5 for the snapshot and 6 for the description that
        // sendSingle sends after it; without a visual payload the event gets 5 and the counter
        // moves to 6.
        if (visual == null) {
            eventCounter += 1;
        } else {
            lastEventNumber = eventNumber;
            eventCounter += 2;
        }
        // A null correlationUuid leaves both this field and the model's id untouched.
        if (null != correlationUuid) {
            this.correlationUuid = correlationUuid;
            modelData.setCorrelationId(correlationUuid);
        }
        // Receives lastEventNumber, which for an event without a visual payload is still the
        // number of an earlier event that had one, not this event's own number.
        modelData.setEventNumber(lastEventNumber);
        this.modelData = modelData;

        this.storageKey = null;
        this.metadataPayload = null;
        this.encrypted = false;
        this.partial = false;
        // batchFlags stays null here, leaving setEnabled free to choose one or two parts.
        this.batchSize = 0;
    }

    @Override
    public int getSize() {
        return eventNumber;
    }

    @Override
    public int getEventNumber() {
        return eventNumber;
    }

    @Override
    public int getWeight() {
        // Example: a visual tag of 1000 and the description "abc" give 1003; with no description
        // and a 20-byte metadata payload the result is 1020.
        int weight = 0;

        if (null != visualPayload)
            weight += visualPayload.getTag();

        // Metadata length counts only when the description is null or empty, so the two are never
        // added together.
        if (null == description || 0 == description.length()) {
            if (null != this.metadataPayload) {
                weight += this.metadataPayload.length;
            }
        } else {
            weight += description.length();
        }
        return weight;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Only a call on an event whose batchFlags is still null has an effect; flags set by a
        // constructor, by sendBatch or by an earlier call are kept.
        if (batchFlags != null)
            return; // flags already set

        if (enable) {
            batchFlags = new int[] {STATE_PENDING, STATE_ACTIVE}; // the second part is sent too
        } else {
            batchFlags = new int[] {STATE_PENDING}; // only the first part is sent
        }
    }

    @Override
    public boolean send(ConfigRequest request, DispatchTotals dispatchTotals) {
        if (getEventType() == EventType.batchEvent)
            return sendBatch(request, dispatchTotals);
        else
            return sendSingle(request, dispatchTotals);
    }

    private boolean sendBatch(ConfigRequest request, DispatchTotals dispatchTotals) {
        boolean result = true;
        // Falls back to a single part when neither a constructor nor setEnabled supplied flags.
        if (null == batchFlags)
            batchFlags = new int[] {STATE_PENDING};

        // A part already marked STATE_SENT is skipped, so a retry resends only what failed; flags
        // of {STATE_SENT, STATE_PENDING} send just the second part.
        if (STATE_SENT != batchFlags[0]) {
            result = sendParts(request, dispatchTotals, true);
            if (result) {
                batchFlags[0] = STATE_SENT;  // Mark as sent
            }
        }

        if (batchFlags.length == 1) {
            return result;
        }

        // The second part is tried even when the first failed, but the combined result is false if
        // either of them failed.
        boolean result2 = true;
        if (STATE_SENT != batchFlags[1]) {
            result2 = sendParts(request, dispatchTotals, false);
            if (result2) {
                batchFlags[1] = STATE_SENT; // Mark as Sent
            }
        }

        return result && result2;
    }

    /**
     * Sends the visual payload with the dispatch totals, then the metadata without them, passing
     * sendSnapshot through to tell the two batch parts apart and stopping at the first failure.
     */
    private boolean sendParts(ConfigRequest request, DispatchTotals dispatchTotals, boolean sendSnapshot) {
        boolean sentSnapshot = false;
        if (null != getVisualPayload()) {
            // send parts data
            sentSnapshot = request.sendBatch(getVisualPayload().getData(), getSessionId(), getBatchSize(), getStorageKey(), 1, dispatchTotals,
                  getIntegrationId(), sendSnapshot);
            if (!sentSnapshot) {
                LOG.log('e', "Failed sending snapshot of batch event to examplesoft server");
                return false;
            }
        }

        // send metadata
        boolean sentMetadata = false;
        // getMetadataPayload never returns null, so a missing payload is simply skipped here.
        if (getMetadataPayload().length > 0) {
            sentMetadata = request.sendBatch(getMetadataPayload(), getSessionId(), getBatchSize(), getStorageKey(), 0, null,
                  getIntegrationId() , sendSnapshot );

            if (!sentMetadata) {
                LOG.log('e', "Failed sending metadata of batch event to examplesoft server");
                return false;
            }
        }
        // False when neither payload was present, since nothing was sent.
        return sentSnapshot || sentMetadata;
    }

    @Override
    public int getPayloadKind() {
        // Returns 1 while a visual payload is held and 2 otherwise, so clearPayload switches the
        // result to 2.
        return (visualPayload == null) ? 2 : 1;
    }

    private boolean sendSingle(ConfigRequest request, DispatchTotals dispatchTotals) {
        // A local copy, so the increment after the snapshot gives the following call the next
        // number without touching the field.
        int eventNumber  = getEventNumber();
        boolean sentVisual = false;
        if (null != getVisualPayload()) {
            // Encrypted events send the snapshot with the storage key through sendBatchWithUuid;
            // plain ones go through sendScreenshot.
            if (encrypted) {
                sentVisual = request.sendBatchWithUuid(getVisualPayload().getData(), getSessionId(), eventNumber++, storageKey,
                      getCorrelationUuid(), dispatchTotals, getIntegrationId());
            } else {
                sentVisual = request.sendScreenshot(getVisualPayload().getData(), getSessionId(), eventNumber++,
                      getCorrelationUuid(), dispatchTotals, getIntegrationId());
            }
            // A failed snapshot stops the send before the description or metadata goes out.
            if (!sentVisual) {
                LOG.log('e', "Failed sending snapshot event to samplevue server");
                return false;
            }
        }
        try {
            // Encrypted events send their metadata bytes; others send getDescription, which may
            // pull the text from modelData.
            if (encrypted) {
                return request.sendMetadata(getMetadataPayload(), getSessionId(), eventNumber, getEventType(),
                      storageKey, getCorrelationUuid(), encryption, null, getIntegrationId(), isPartial());
            }

            return request.sendJson(getDescription(), getSessionId(), eventNumber,getEventType(),
                getCorrelationUuid(), encryption,  null , getIntegrationId());
        } catch (NullPointerException e) {
            // A NullPointerException from either call is logged and reported as a failed send.
            LOG.log('e', e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void clearPayload() {
        // After this, sends skip the snapshot step and getWeight no longer counts the visual tag.
        this.visualPayload = null;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventImpl event = (EventImpl) o;

        // partial, batchFlags and modelData take no part in equality or in hashCode.
        if (eventNumber != event.eventNumber) return false;
        if (batchSize != event.batchSize) return false;
        if (encrypted != event.encrypted) return false;
        if (eventType != event.eventType) return false;
        // sessionId is dereferenced without a null check, so it must be non-null for equals and
        // hashCode.
        if (!sessionId.equals(event.sessionId)) return false;
        if (encryption != null && !encryption.equals(event.encryption)) return false;
        if (description != null ? !description.equals(event.description) : event.description != null) return false;
        if (visualPayload != null ? !visualPayload.equals(event.visualPayload) : event.visualPayload != null)
            return false;
        if (storageKey != null ? !storageKey.equals(event.storageKey) : event.storageKey != null) return false;
        if (integrationId != null ? !integrationId.equals(event.integrationId) : event.integrationId != null)
            return false;
        if (!Arrays.equals(metadataPayload, event.metadataPayload)) return false;
        return !(correlationUuid != null ? !correlationUuid.equals(event.correlationUuid) : event.correlationUuid != null);
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    public EventType getKind() {
        return eventType;
    }

    @Override
    public String getStorageKey() {
        return storageKey;
    }

    @Override
    public String getDescription() {
        // On first use the description is copied from modelData and kept in the field, after which
        // toString, equals and hashCode see it too.
        if (description == null && modelData != null) {
            description = modelData.getDescription();
        }
        return description;
    }

    @Override
    public int hashCode() {
        // Combines the fields compared in equals, multiplying by 31 at each step.
        int result = eventNumber;
        result = 31 * result + eventType.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (correlationUuid != null ? correlationUuid.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (encryption != null ? encryption.hashCode() : 0);
        result = 31 * result + (visualPayload != null ? visualPayload.hashCode() : 0);
        result = 31 * result + (storageKey != null ? storageKey.hashCode() : 0);
        result = 31 * result + (integrationId != null ? integrationId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(metadataPayload);
        result = 31 * result + (encrypted ? 1 : 0);
        result = 31 * result + batchSize;
        return result;
    }

    @Override
    public void updateModel() {
        // Copies the current static lastEventNumber, which later model-backed events with visual
        // payloads may have advanced since this event was built.
        if (null != modelData) {
            modelData.setEventNumber(lastEventNumber);
        }
    }

    @Override
    public int[] getBatchFlags() {
        return batchFlags;
    }

    @Override
    public String getEncryption() {
        return encryption;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public boolean isPartial() {
        return partial;
    }

    public UUID getCorrelationUuid() {
        return correlationUuid;
    }

    @Override
    public String getCorrelationId() {
        // Returns an empty string rather than null when no correlation id is set.
        return correlationUuid!= null ? correlationUuid.toString() : "";
    }

    @Override
    public String getIntegrationId() {
        return integrationId;
    }

    @Override
    public SizedBytes getVisualPayload() {
        return visualPayload;
    }

    @Override
    public byte[] getMetadataPayload() {
        // An empty array stands in for a missing payload, so callers can read its length without a
        // null check.
        return (null != metadataPayload) ? metadataPayload : new byte[]{};
    }

    @Override
    public String toString() {
        // Prints payload sizes rather than contents, taking the visual size from its tag.
        return "EventImpl{" +
              "eventNumber=" + eventNumber +
              ", eventType=" + eventType.name() +
              ", sessionId='" + sessionId + '\'' +
              ", integrationId='" + toSafeString(integrationId) + '\'' + 
              ", encryption='" + encryption + '\'' +
              ", correlationUUID='" + correlationUuid + '\'' +
              ", desc='" + toSafeString(description) + '\'' +
              ", modelData=" + (modelData != null ? modelData.getDescription() : "NULL") +
              ", visualPayloadSize=" + (visualPayload != null ? visualPayload.getTag() : 0) +
              ", storageKey='" + toSafeString(storageKey) + '\'' +
              ", metadataPayLoadSize=" + (metadataPayload != null ? metadataPayload.length : 0) +
              ", isEncrypted=" + encrypted +
              ", numEventsInBatch=" + batchSize +
              '}';
    }
}
