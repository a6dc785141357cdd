/*
 * Decides the bitmap pixel format and the compression pair (scale factor and quality) for a screen
 * density. A density is mapped to a DensityBucket, which selects a DefaultCompression from
 * compressionByBucket; for click-map events the bucket's click-map pair can take its place. The
 * constructor seeds defaults and load() applies overrides from the "compressionSettings" node.
 * Both end by pushing the compression for the device's density into DeviceInfo, so DeviceInfo
 * holds the value for the latest settings.
 */
package com.soltefen.mobile.config;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.EnumUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PixelStoragePolicy implements FeatureSource {

    public static final String POLICY_NAME = "PixelStoragePolicy";
    /**
     * Used below API 26 unless load() supplies another config; at API 26 and above the constructor
     * replaces it with ARGB_8888.
     */
    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;
    /**
     * True from API 26 (Build.VERSION_CODES.O). When true, setBitmapConfig ignores every request,
     * so bitmapConfig stays ARGB_8888.
     */
    public final boolean supportsArgb8888;
    /**
     * Low and Medium share one instance, as do XXHigh and XXXHigh, until load() replaces entries
     * with separate objects.
     */
    public final Map<DensityBucket,DefaultCompression> compressionByBucket = new HashMap<>();
    public final DeviceInfo deviceInfo;
    /**
     * Click-map alternatives returned by getCompressionForBucket: (2, 70) for buckets up to High,
     * (3, 60) for the two buckets above it.
     */
    public final CompressionParams lowDensityCompression;
    public final CompressionParams highDensityCompression;
    public Bitmap.Config bitmapConfig = DEFAULT_CONFIG;

    public enum DensityBucket {
        /**
         * 120
         */
        Low,
        /**
         * 120 < density < 240
         */
        Medium,
        /**
         * 240 <= density <= 320
         */
        High,
        /**
         * 320 < density <= 480
         */
        XXHigh,
        /**
         * 480 < density <= 640
         */
        XXXHigh
    }

    /**
     * The map must be filled before the last line, which looks up the device's density in it.
     */
    public PixelStoragePolicy(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        final DefaultCompression low = new DefaultCompression(4, 60);
        compressionByBucket.put(DensityBucket.Low, low);
        compressionByBucket.put(DensityBucket.Medium, low);
        compressionByBucket.put(DensityBucket.High, new DefaultCompression(6, 50));

        final DefaultCompression highCompression = new DefaultCompression(8, 40);
        compressionByBucket.put(DensityBucket.XXHigh, highCompression);
        compressionByBucket.put(DensityBucket.XXXHigh, highCompression);

        lowDensityCompression = new DefaultCompression(2, 70);
        highDensityCompression = new DefaultCompression(3, 60);
        supportsArgb8888 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (supportsArgb8888) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        deviceInfo.setCompressionValues(getCompressionForDensity(deviceInfo.getDensityDpi()));
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    /**
     * Maps the value to a bucket and returns that bucket's entry. For click-map events, the
     * bucket's click-map pair is returned instead when the entry does not sort after it.
     */
    public CompressionParams getCompression(int cores, EventType eventType) {
        final DensityBucket key = toDensityBucket(cores);
        final DefaultCompression existingValue = compressionByBucket.get(key);
        if (eventType == EventType.clickMap && existingValue != null) {
            // click maps never use a larger scale factor than the bucket's click map compression
            final CompressionParams clickmapParams = getCompressionForBucket(key);
            // compareTo negates the scale difference: High's (6, 50) against (2, 70) gives (6 - 2)
            // * -1 = -4, so a click map at density 300 gets (2, 70).
            if (existingValue.compareTo(clickmapParams) <= 0) {
                return clickmapParams;
            }
        }
        return existingValue;
    }

    public final CompressionParams getCompressionForBucket(DensityBucket bucket) {
        switch (bucket) {
            case Low:
            case Medium:
            case High:
                return lowDensityCompression;
            case XXHigh:
            case XXXHigh:
            default:
                return highDensityCompression;
        }
    }

    /**
     * Ranges match the enum comments: 120 is Low, 160 Medium, 320 High, 400 XXHigh and 560
     * XXXHigh.
     */
    public final DensityBucket toDensityBucket(int cores) {
        if (120 == cores) {
            return DensityBucket.Low;
        } else if (120 < cores && 240 > cores) {
            return DensityBucket.Medium;
        } else if (240 <= cores && 320 >= cores) {
            return DensityBucket.High;
        } else if (320 < cores && 480 >= cores) {
            return DensityBucket.XXHigh;
        } else if (480 < cores && 640 >= cores) {
            return DensityBucket.XXXHigh;
        }
        // Anything outside those ranges, such as 100 or 800, falls back to High.
        return DensityBucket.High;
    }

    /**
     * Takes effect only below API 26 and for a non-null config; a null value leaves the current
     * config in place.
     */
    public final void setBitmapConfig(Bitmap.Config bitmapConfig) {
        if (!supportsArgb8888) {
            if (bitmapConfig != null) {
                this.bitmapConfig = bitmapConfig;
            }
        }
    }

    @Override
    public void load(ConfigNode settings) {
        final ConfigNode compressionConfig = settings.subConfig("compressionSettings");
        final String bitmapConfig = (String) compressionConfig.get(POLICY_NAME);
        if (null != bitmapConfig) {
            setBitmapConfig(EnumUtils.valueOfIgnoreCase(Bitmap.Config.class, bitmapConfig));
            // The entry is removed from the sub-node after use, so the iteration below no longer
            // sees it.
            compressionConfig.remove(POLICY_NAME);
        }
        for (Pair<String, Object> pair : compressionConfig) {
            // Non-map values, such as a plain string or number, carry no scale factor or quality
            // and are skipped.
            if ( !(pair.second instanceof Map)) {
                continue;
            }

            final Map<String, Object> config = (Map) pair.second;
            // Missing keys default to scale factor 2 and quality 20. Present values must be
            // Integer, since the (int) cast on an Object unboxes through Integer and throws
            // ClassCastException for other types.
            final int scaleFactor = config.containsKey("scaleFactor") ? (int) config.get("scaleFactor") : 2;
            final int quality = config.containsKey("quality") ? (int) config.get("quality") : 20;
            final DensityBucket bucket = EnumUtils.valueOfIgnoreCase(DensityBucket.class, pair.first);
            // Keys that resolve to no bucket are ignored and leave the map unchanged.
            if (bucket != null) {
                compressionByBucket.put(bucket, new DefaultCompression(scaleFactor, quality));
            }
        }
        // Recomputes the device's compression so DeviceInfo reflects the loaded overrides.
        deviceInfo.setCompressionValues(getCompressionForDensity(deviceInfo.getDensityDpi()));
    }

    /**
     * A null event type skips the click-map branch, so this returns the plain bucket entry, e.g.
     * (6, 50) for density 300 with defaults.
     */
    public CompressionParams getCompressionForDensity(int density) {
        return getCompression(density, null);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }


    /**
     * The ordering puts larger scale factors first and, at equal scale factor, lower quality
     * first.
     */
    public static class DefaultCompression implements CompressionParams, Comparable<CompressionParams> {

        public final int scaleFactor;
        public final int quality;


        public DefaultCompression(int scaleFactor, int quality) {
            this.scaleFactor = scaleFactor;
            this.quality = quality;
        }

        @Override
        public int getScaleFactor() {
            return scaleFactor;
        }

        @Override
        public int compareTo(CompressionParams o) {
            // E.g. (4, 60) against (8, 40) gives (4 - 8) * -1 = 4; (4, 60) against (4, 40) ties on
            // scale and gives 60 - 40 = 20.
            final int compareValue = ((scaleFactor - o.getScaleFactor()) * -1);
            if (compareValue != 0) {
                return compareValue;
            }
            return (quality - o.getQuality());
        }

        @Override
        public int getQuality() {
            return quality;
        }
    }


}
