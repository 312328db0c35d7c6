package app.photo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Pairs a sorted list with its keyed grouping; equality and hash compare both by content.
 */
public final class GridDerivation {
    public final ArrayList sorted;
    public final TreeMap grouped;

    public GridDerivation(ArrayList list, TreeMap sortedMap) {
        this.sorted = list;
        this.grouped = sortedMap;
    }

    /**
     * Returns the stored list itself, so caller changes show up here and alter equals and
     * hashCode.
     */
    public final List getSorted() {
        return this.sorted;
    }

    public final SortedMap getGrouped() {
        return this.grouped;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof GridDerivation) && this.sorted.equals(((GridDerivation) obj).sorted) && this.grouped.equals(((GridDerivation) obj).grouped);
        }
        return true;
    }

    public final int hashCode() {
        return this.grouped.hashCode() + (this.sorted.hashCode() * 31);
    }

    public final String toString() {
        return "GridDerivation(sorted=" + this.sorted + ", grouped=" + this.grouped + ")";
    }
}
