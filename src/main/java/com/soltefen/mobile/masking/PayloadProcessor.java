/*
 * Prepares the captured HTTP request and response of payload events before they are attached to
 * the event. process looks up a masking filter for the transaction URL in payloadRuleSet and runs
 * applyPayloadFilters over the request and response chunk lists. It then rebuilds the transaction
 * from the results, strips configured headers from both sides in place, and wraps the result in a
 * PayloadEnvelope capped at maxPayloadSize. Until load runs, the cap is 4096 and only null header
 * names are stripped.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.HttpFilterConfig;
import com.soltefen.mobile.network.HttpTransaction;
import com.soltefen.mobile.payload.MaskAction;
import com.soltefen.mobile.payload.PayloadEnvelope;
import com.soltefen.mobile.payload.MaskingFilter;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.Predicate;
import com.soltefen.mobile.util.ThrowingFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class is responsible for filtering/masking pay load data from {@link EventInfo} instances.
 */
public class PayloadProcessor extends EventProcessor implements FeatureSource {

    public static final String MAX_PAYLOAD_KEY = "maxPayLoadSize";
    public static final String HEADERS_KEY = "headersToExclude";
    public static final Logger LOGGER = LogFactory.getLogger(PayloadProcessor.class);


    /**
     * Limit handed to each PayloadEnvelope; 4 * 1024 = 4096 until load replaces it with the
     * rawCapture value.
     */
    public int maxPayloadSize = 4 * 1024;
    /**
     * Names removed by removeExcludedHeaders; empty until load reads them, so by default only
     * headers with a null name are removed.
     */
    public Collection<String> excludedHeaders = Collections.EMPTY_SET;
    public final HttpFilterConfig payloadRuleSet;

    public PayloadProcessor() {
        payloadRuleSet = new HttpFilterConfig();
    }

    /**
     * Returns the payload to keep for one side of a transaction. Any type 1 chunk takes
     * precedence: the result keeps the original headers, compression flag and status code, with
     * null and 0L for the rest. Otherwise the non-null paths of all type 2 chunks are masked
     * together in one FieldMasker call. With no chunks, no usable path, or a null masking result,
     * the original payload comes back unchanged.
     */
    public final com.soltefen.mobile.network.HttpPayload applyPayloadFilters(com.soltefen.mobile.network.HttpPayload originalPayload, Collection<MaskAction> chunks) {
        if (!chunks.isEmpty()) { // apply filtering and mapping rules to the event payload
            if (CollectionUtils.filter(chunks, new Predicate<MaskAction>() {
                @Override
                public boolean test(MaskAction g) {
                    return g.getType() == 1;
                }
            }).isEmpty()) {
                // no request filters has been selected
                // Find event's response exclusion ruleset
                Collection<MaskAction> responseTypes = CollectionUtils.filter(chunks, new Predicate<MaskAction>() {
                    @Override
                    public boolean test(MaskAction g) {
                        return g.getType() == 2;
                    }
                });
                if (!CollectionUtils.isNullOrEmpty(responseTypes)) {
                    // Collect the paths to mask
                    Collection<byte[]> paths = CollectionUtils.mapNonNull(responseTypes, new ThrowingFunction<MaskAction, byte[]>() {
                        @Override
                        public byte[] apply(MaskAction g) {
                            return g.getPath();
                        }
                    });
                    if (!CollectionUtils.isNullOrEmpty(paths)) {
                        com.soltefen.mobile.network.HttpPayload filteredPayLoad = new FieldMasker().maskField(originalPayload, paths);
                        if (filteredPayLoad != null) {
                            return filteredPayLoad;
                        }
                    }
                }
            } else {
                // request types has been selected
                return new com.soltefen.mobile.network.HttpPayload(originalPayload.getHeaders(), null, 0L, originalPayload.isCompressed(), originalPayload.getStatusCode());
            }
        }
        return originalPayload;
    }

    @Override
    public ProcessResult process(EventInfo event, EventType type) {
        // Only PayLoad events outside the third-party category are touched; every other event
        // returns Processed with no payload set.
        if (EventType.PayLoad == type && event.getCategory() != com.soltefen.mobile.event.EventType.thirdPartyEvent) {
            HttpTransaction transaction = event.getHybridState();
            if (transaction == null || transaction.getResponse() == null) {
                LOGGER.log('w', "unexpected state pay load data is null for pay load event");
                return ProcessResult.Discard;
            }
            // Extract payload filter out-set
            MaskingFilter filterSet = payloadRuleSet.findMaskingFilter(transaction.getUrl());
            if (filterSet != null) {
                com.soltefen.mobile.network.HttpPayload request = applyPayloadFilters(transaction.getRequest(), filterSet.getRequestChunks());
                com.soltefen.mobile.network.HttpPayload response = applyPayloadFilters(transaction.getResponse(), filterSet.getResponseChunks());
                // The transaction is rebuilt rather than edited, keeping every other field;
                // without a matching filter the original transaction is used as is.
                transaction = new HttpTransaction(transaction.getUrl(), transaction.getMethod(), transaction.getResponseCode(), request, response, transaction.getDuration(), transaction.getStartTime(), transaction.getType());
            }
           // remove excluded headers
            removeExcludedHeaders(transaction.getRequest()) ;
            removeExcludedHeaders(transaction.getResponse()) ;
            PayloadEnvelope payload = new PayloadEnvelope(transaction, maxPayloadSize);
            event.setPayload(payload);
        }
        return ProcessResult.Processed;
    }

    /**
     * Removes every header whose name is null or listed in excludedHeaders, through the key-set
     * iterator, and logs each removal. Null payloads and null or empty header maps are left alone.
     * Example: headers Cookie and Accept with excludedHeaders [Cookie] leave only Accept.
     */
    public final void removeExcludedHeaders(com.soltefen.mobile.network.HttpPayload httpPayload) {
        if (httpPayload != null && httpPayload.getHeaders() != null && !httpPayload.getHeaders().isEmpty()) {
            Iterator<String> iterator = httpPayload.getHeaders().keySet().iterator();
            while (iterator.hasNext()) {
                String header = iterator.next();
                if (header != null && !excludedHeaders.contains(header)) {
                    continue;
                }
                iterator.remove();
                LOGGER.log('d', "Excluded header %s from request", header);
            }
        }
    }


    @Override
    public void load(ConfigNode node) {
        // Size limit and header list come from the rawCapture sub-node, each defaulting to the
        // value the field starts with; the rule set reloads from the whole node.
        ConfigNode rawCaptureNode = node.subConfig("rawCapture");
        maxPayloadSize = rawCaptureNode.getNumber(MAX_PAYLOAD_KEY, 4 * 1024).intValue();
        excludedHeaders = rawCaptureNode.getCollectionOrDefault(HEADERS_KEY, Collections.EMPTY_SET);
        payloadRuleSet.reload(node);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }
}
