/*
 * Limits a batch of weighted events to a byte budget. The budget is the configured kilobyte value
 * clamped to bounds that depend on the Android SDK level, and countFitting counts how many leading
 * events fit under it.
 */
package com.soltefen.mobile.events;

import android.os.Build;

import com.soltefen.mobile.config.ConfigNode;

import java.util.Collection;
import java.util.Iterator;

public class BatchSizePolicy<S extends Weighable> implements BatchPolicy<S>{
    // upper bound for API levels above 25
    public static final int MAX_SIZE_API26 = 424288;

    // upper bound for API levels up to 25
    public static final int MAX_SIZE_LEGACY = 293216;
    public static final int MIN_SIZE = 121072;

    public final int maxBytes;

    public BatchSizePolicy(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public static <S extends Weighable> BatchSizePolicy<S> forMaxBytes(int maxBytes) {
        return forSdk(maxBytes, Build.VERSION.SDK_INT);
    }

    /**
     * Clamps the request into [MIN_SIZE, cap], where the cap is MAX_SIZE_API26 above SDK 25 and
     * MAX_SIZE_LEGACY otherwise; for example 500000 on SDK 24 becomes 293216, and 50000 on any SDK
     * becomes 121072.
     */
    public static <S extends Weighable> BatchSizePolicy<S> forSdk(int maxBytes, int sdkInt){
        int supportedMaxBytes = maxBytes;
        supportedMaxBytes = Math.min(sdkInt > 25 ? MAX_SIZE_API26 : MAX_SIZE_LEGACY, supportedMaxBytes);
        supportedMaxBytes = Math.max(supportedMaxBytes, MIN_SIZE);
        return new BatchSizePolicy<>(supportedMaxBytes);
    }

    public static <S extends Weighable> BatchSizePolicy<S> fromConfig(ConfigNode node){
        return forSdk(readMaxStoreActionBytes(node), Build.VERSION.SDK_INT);
    }

    public static int readMaxStoreActionBytes(ConfigNode node) {
        // The setting is in kilobytes with 200 as default, so an absent key yields 204800 bytes.
        Integer maxSizeKb = node.getOrDefault("maxStoreActionSizeKB", 200);

        return maxSizeKb * 1024;
    }

    @Override
    public int countFitting(Collection<S> bucket) {
        if(bucket == null || bucket.isEmpty()) return 0;
        // the first event is always counted
        Iterator<S> iterator = bucket.iterator();
        int batchSize = iterator.next().getWeight();
        int bucketSize = 1;
        while (iterator.hasNext()) {
            batchSize += iterator.next().getWeight();
            // With maxBytes 100 and weights 60, 30, 20 the running totals after the first are 90
            // and 110, so 2 is returned; a total exactly equal to the limit also stops the count,
            // and the first event counts even if it alone exceeds the limit.
            if (batchSize >= this.maxBytes) break;
            bucketSize++;
        }
        return bucketSize;
    }
}
