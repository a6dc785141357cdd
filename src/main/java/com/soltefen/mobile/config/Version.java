/*
 * Parses dotted version strings into integer parts and orders them numerically part by part,
 * treating missing trailing parts as zero. FilterUtils uses it for eq, gt, lt and c when a device
 * attribute is a Version, converting the filter value with of or ofAll. equals and hashCode follow
 * compareTo, so "1.2" and "1.2.0" are equal and hash alike.
 */
package com.soltefen.mobile.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
    public  static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+"); // matches runs of digits

    public Integer[] parts;
    public final String versionString;

    /**
     * Goes through toString, so a Double 2.5 parses as [2, 5] and an Integer 3 as [3].
     */
    public Version(Number version) { this(version.toString()); }

    public Version(String version) {
        String[] split = version.split(Pattern.quote("."));
        this.versionString = version;
        this.parts = new Integer[split.length];

        if (this.parts.length == 1) {
            // A single-part version must be all digits: "7" gives [7], while "7a" throws
            // NumberFormatException.
            this.parts[0] = Integer.parseInt(split[0]);
        } else {
            for (int i = 0; i < split.length; i++) {
                // With several parts, each segment contributes its first digit run that fits in an
                // int, or 0 if none does: "1.2b.x" gives [1, 2, 0].
                Matcher matcher = NUMBER_PATTERN.matcher(split[i]);
                while (matcher.find()) {
                    String matched = matcher.group(0);
                    try {
                        this.parts[i] = Integer.parseInt(matched);
                        // Stops at the first run that parses; a run too large for an int is
                        // skipped and the next run in the same segment is tried.
                        break;
                    } catch (NumberFormatException e) {
                        // failed parsing
                    }
                }
                if (this.parts[i] == null) {
                    this.parts[i] = 0;
                }
            }
        }
    }

    public static Version of(Object obj) {
        if (obj instanceof String) {
            return new Version((String) obj);
        }
        // Anything that is not a String is cast to Number, so other types throw
        // ClassCastException.
        return new Version((Number) obj);
    }

    public static Collection<Version> ofAll(Collection<?> collection) {
        Collection<Version> versioned = new ArrayList<>();
        for (Object obj: collection) {
            versioned.add(of(obj));
        }
        return versioned;
    }

    @Override
    public int compareTo(Version comparable) {
        Integer[] longerParts = this.parts;
        int commonLength;
        int longerSign;
        // longerSign records which side is longer, +1 when this has at least as many parts and -1
        // otherwise, so the trailing check returns the right direction.
        if (longerParts.length >= comparable.parts.length) {
            commonLength = comparable.parts.length;
            longerSign = 1;
        } else {
            commonLength = longerParts.length;
            longerParts = comparable.parts;
            longerSign = -1;
        }

        int i;
        for (i = 0; i < commonLength; i++) {
            if (this.parts[i] > comparable.parts[i]) {
                return 1;
            }
            if (this.parts[i] < comparable.parts[i]) {
                return -1;
            }
        }
        // any non-zero trailing part makes the longer version the greater one
        for (; i < longerParts.length; i++) {
            // Example: 1.2.1 against 1.2 returns 1, 1.2 against 1.2.1 returns -1, and 1.2.0
            // against 1.2 returns 0.
            if (longerParts[i] != 0) {
                return longerSign;
            }
        }

        return 0;
    }

    public String getVersionString() {
        return versionString;
    }

    public boolean isCompatibleWith(Version expected) {
        // True when this major part is at most the expected one, e.g. 2.9 against 3.0 is
        // compatible and 4.0 against 3.0 is not; later parts are ignored.
        return this.parts.length >= 1 && expected.parts.length >= 1 && this.parts[0] <= expected.parts[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        return this.compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int end = this.parts.length;
        // Trailing zeros are dropped before hashing so versions that compareTo treats as equal,
        // like 1.2 and 1.2.0, get the same hash.
        while (end > 0 && this.parts[end - 1] == 0) {
            end--;
        }
        return Arrays.hashCode(Arrays.copyOf(this.parts, end));
    }
}
