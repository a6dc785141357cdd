package com.soltefen.mobile.service;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.crawl.EncryptionHandler;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Batch reporting (capability batchReporting): the plain events of a batch the store hands over (one session's,
 * within the batch size policy) become one {@link EventType#batchEvent}: their JSON in one array, encrypted with the
 * payload key, which {@link EventImpl} posts to the batch URL (its number of events in CLSBATCH). Events carrying a
 * snapshot or a group key, and events already encrypted (read back from the database, batches too), go out as they are.
 */
public class BatchEventProcessor implements BatchProcessor {

    public static final Logger LOG = LogFactory.getLogger(BatchEventProcessor.class);

    public final FeatureCapabilities features;
    public final PayloadEncryptor encryptor;

    public BatchEventProcessor(FeatureCapabilities features, PayloadEncryptor encryptor) {
        this.features = features;
        this.encryptor = encryptor;
    }

    @Override
    public Collection<Event> process(List<Event> events) {
        if (!features.isEnabled(Feature.batchReporting)) {
            return events;
        }
        List<Event> sendable = new ArrayList<>();
        List<Event> batched = new ArrayList<>();
        int batchIndex = -1;
        for (Event event : events) {
            if (event.isEncrypted() || event.getVisualPayload() != null || !TextUtils.isEmpty(event.getEncryption())) {
                sendable.add(event);
            } else {
                batchIndex = batchIndex < 0 ? sendable.size() : batchIndex;
                batched.add(event);
            }
        }
        if (batched.isEmpty()) {
            return events;
        }
        StringBuilder json = new StringBuilder("[");
        for (Event event : batched) {
            json.append(json.length() > 1 ? "," : "").append(event.getDescription());
        }
        Pair<String, EncryptionHandler> keyAndHandler = encryptor.getPayloadKeyAndHandler();
        byte[] metadata = encryptor.encrypt(json.append(']').toString(), keyAndHandler.second);
        if (metadata == null) {
            LOG.log('w', "No payload key: %d events go out one by one", batched.size());
            return events;
        }
        Event first = batched.get(0);
        sendable.add(batchIndex, new EventImpl(first.getSessionId(), EventType.batchEvent, metadata, null, first.getEventNumber(),
                keyAndHandler.first, null, null, batched.size(), first.getIntegrationId(), false, null));
        LOG.log('d', "%d events batched into event %d", batched.size(), first.getEventNumber());
        return sendable;
    }
}
