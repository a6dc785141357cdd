/*
 * Wraps an Event so it can be sent as an Android Parcel. writeToParcel picks a full layout for
 * encrypted events and a compact one otherwise, and writes a leading byte (1 for full, 0 for
 * compact) so CREATOR can dispatch to the matching reader. Each reader must consume fields in
 * exactly the order its writer emits them, and the event type travels as its EventType ordinal, so
 * the enum order must match on both ends.
 */
package com.soltefen.mobile.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class ParcelableEvent implements Parcelable {
    public static final Logger log = LogFactory.getLogger(ParcelableEvent.class);

    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {
        @Override
        public ParcelableEvent createFromParcel(Parcel in) {
            ParcelableEvent event = null;

            try {
                // first byte indicates if the event was full or compact
                boolean isFull = in.readByte() == 1;

                // Any read failure is logged and null is returned instead of an event, so callers
                // of createFromParcel must handle null.
                event = isFull ? readFullEvent(in) : readCompactEvent(in);
            } catch (Exception exc) {
                log.log('e',"exception %s when creating event from parcel", exc.getMessage());
            }

            return event;
        }

        @Override
        public ParcelableEvent[] newArray(int size) {
            return new ParcelableEvent[size];
        }
    };

    public final Event event;

    public ParcelableEvent(Event event) {
        this.event = event;
    }

    public static ParcelableEvent readFullEvent(Parcel in) {
        // Parcel stands exactly on start of full event, go over the
        // content of a full event, until the end (object tree).
        return readFullEventData(in);
    }

    public static Logger getLogger() {
        return log;
    }

    public static ParcelableEvent readCompactEvent(Parcel in) {
        return readCompactEventData(in);
    }

    public static ParcelableEvent readFullEventData(Parcel in) {
        // Parcel stands exactly on start of full event, go over the
        // content of a full event, until the end (object tree).

        //Hierarchy data
        String sessionId = in.readString();
        String integrationId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();

        //Data
        EventType type = EventType.values()[in.readInt()];

        // The full layout always holds metadata as an explicit length followed by the bytes;
        // Parcel.readByteArray checks the stored array length against the buffer size, so both
        // must agree.
        int metadataPayloadLen = in.readInt();
        byte[] metadataPayload = new byte[metadataPayloadLen];
        in.readByteArray(metadataPayload);

        int eventNumber = in.readInt();
        int batchSize = in.readInt();

        int visualPayloadLen = in.readInt();
        byte[] visualPayload = null;
        // A zero length means no visual payload follows, so no array is read and the event gets a
        // null visual payload.
        if (visualPayloadLen != 0) {
            visualPayload = new byte[visualPayloadLen];
            in.readByteArray(visualPayload);
        }

        String storageKey = in.readString();

        // The partial flag is the last field of the full layout, a single byte 1 or 0.
        boolean isPartial = in.readByte() == 1;

        SizedBytes visualPayloadSizedBytes = null;
        if (visualPayloadLen != 0) {
            visualPayloadSizedBytes = new SizedBytes(visualPayload, visualPayloadLen);
        }

        EventImpl event = new EventImpl(sessionId, type, metadataPayload, visualPayloadSizedBytes, eventNumber, storageKey,
                correlationId, encryption, batchSize, integrationId, isPartial, null);

        return new ParcelableEvent(event);
    }

    public static ParcelableEvent readCompactEventData(Parcel in) {
        // Parcel stands exactly on start of compact event, go over the
        // content of a compact event, until the end (object tree).

        //Hierarchy data
        String sessionId = in.readString();
        String integrationId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();

        //Data
        EventType type = EventType.values()[in.readInt()];

        // The compact layout carries the description string where the full one has metadata bytes,
        // and has no storage key or partial flag.
        String description = in.readString();

        int eventNumber = in.readInt();
        int batchSize = in.readInt();

        int visualPayloadLen = in.readInt();
        byte[] visualPayload = null;
        if (visualPayloadLen != 0) {
            visualPayload = new byte[visualPayloadLen];
            in.readByteArray(visualPayload);
        }

        SizedBytes visualPayloadSizedBytes = null;
        if (visualPayloadLen != 0) {
            visualPayloadSizedBytes = new SizedBytes(visualPayload, visualPayloadLen);
        }

        EventImpl event = new EventImpl(sessionId, type, description, visualPayloadSizedBytes, eventNumber, correlationId,
                encryption, batchSize, integrationId);

        return new ParcelableEvent(event);
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so 0.
        return 0;
    }

    public final void writeFullToParcel(Parcel parcel) {
        //indicate that an entire event is written.
        parcel.writeByte((byte)1);

        //Hierarchy data
        parcel.writeString(event.getSessionId());
        parcel.writeString(event.getIntegrationId());
        parcel.writeString(event.getEncryption());
        parcel.writeString(event.getCorrelationId());

        //Data
        parcel.writeInt(event.getEventType().ordinal());

        byte[] metadataPayload = event.getMetadataPayload();
        // The metadata payload must be non-null here since its length is read directly; a null
        // throws, which writeToParcel turns into IllegalStateException.
        parcel.writeInt(metadataPayload.length);
        parcel.writeByteArray(metadataPayload);

        parcel.writeInt(event.getEventNumber());
        parcel.writeInt(event.getBatchSize());

        SizedBytes visualPayload = event.getVisualPayload();
        if (null != visualPayload) {
            // The tag is written as the length and only the first tag bytes of the data are
            // copied, so the reader allocates exactly that many bytes.
            parcel.writeInt(visualPayload.getTag());
            parcel.writeByteArray(visualPayload.getData(), 0, visualPayload.getTag());
        } else {
            parcel.writeInt(0);
        }

        parcel.writeString(event.getStorageKey());

        parcel.writeByte(event.isPartial() ? (byte)1 : (byte)0);
    }

    public final void writeCompactToParcel(Parcel parcel) {
        //indicate that a compact event is written.
        parcel.writeByte((byte)0);

        //Hierarchy data
        parcel.writeString(event.getSessionId());
        parcel.writeString(event.getIntegrationId());
        parcel.writeString(event.getEncryption());
        parcel.writeString(event.getCorrelationId());

        //Data
        parcel.writeInt(event.getEventType().ordinal());
        parcel.writeString(event.getDescription());

        parcel.writeInt(event.getEventNumber());
        parcel.writeInt(event.getBatchSize());

        SizedBytes visualPayload = event.getVisualPayload();
        if (null != visualPayload) {
            parcel.writeInt(visualPayload.getTag());
            parcel.writeByteArray(visualPayload.getData(), 0, visualPayload.getTag());
        } else {
            parcel.writeInt(0);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Checked before the marker byte, so an event without a session id or without both
        // description and metadata leaves the parcel untouched.
        if ((event.getDescription() == null && event.getMetadataPayload() == null)
                || event.getSessionId() == null)
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");

        try {
            // Encrypted events keep their metadata bytes, storage key and partial flag; others
            // travel with the description instead.
            if (event.isEncrypted()) {
                writeFullToParcel(parcel);
            } else {
                writeCompactToParcel(parcel);
            }
        } catch (Exception exc) {
            log.log('e',"exception %s when writing event to parcel", exc.getMessage());
            // Unlike reading, a write failure is rethrown after logging so the caller sees it; the
            // parcel may already hold part of the event.
            throw new IllegalStateException("Failed to write event to parcel", exc);
        }
    }
}
