/*
 * Immutable triple of a long timestamp and two int fields, compared, hashed and printed using all
 * three fields.
 */
package com.example.paimalink.ui.screen;

public final class VisibleHourSection {
    public final long hourTimestamp;
    public final int photoCount;
    public final int headerItemIndex;

    public VisibleHourSection(long hourTimestamp, int photoCount, int headerItemIndex) {
        this.hourTimestamp = hourTimestamp;
        this.photoCount = photoCount;
        this.headerItemIndex = headerItemIndex;
    }

    @Override
    public final boolean equals(java.lang.Object object) {
        if ((this == object)) {
            return true;
        }
        // The class is final, so this test accepts only VisibleHourSection instances, and null
        // fails it.
        if ((object instanceof VisibleHourSection)==false) {
            return false;
        }
        VisibleHourSection section = (VisibleHourSection) object;
        if (hourTimestamp != section.hourTimestamp) {
            return false;
        }
        if (photoCount != section.photoCount) {
            return false;
        }
        if (headerItemIndex != section.headerItemIndex) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual factor 31. For timestamp 0, count 2 and index 5:
        // Long.hashCode(0) is 0, (2 + 0) * 31 is 62, and adding 5 gives 67. Overflow wraps
        // silently in int arithmetic.
        int result = Long.hashCode(hourTimestamp) * 31;
        int combined = (Integer.hashCode(photoCount) + result) * 31;
        return Integer.hashCode(headerItemIndex) + combined;
    }

    @Override
    public final java.lang.String toString() {
        // For those values this prints VisibleHourSection(hourTimestamp=0, photoCount=2,
        // headerItemIndex=5).
        return "VisibleHourSection(hourTimestamp=" + hourTimestamp + ", photoCount" + "=" + photoCount + ", headerItemIndex=" + headerItemIndex + ")";
    }
}
