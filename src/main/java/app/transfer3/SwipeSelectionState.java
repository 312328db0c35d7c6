/*
 * Holds an immutable snapshot of one swipe-selection gesture: where it started, the last index
 * handled and when that update happened. Updates build new instances through copy. equals,
 * hashCode and toString compare, hash and print all three fields, which lets two snapshots with
 * equal values count as the same state.
 */
package app.transfer3;

/** Per-gesture swipe-selection bookkeeping. */
public final class SwipeSelectionState {
    public final int gestureStartIndex;
    public final int lastProcessedIndex;
    public final long lastUpdateTime;

    public SwipeSelectionState(int gestureStartIndex, int lastProcessedIndex, long lastUpdateTime) {
        this.gestureStartIndex = gestureStartIndex;
        this.lastProcessedIndex = lastProcessedIndex;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The no-argument form gives -1 for both indexes and 0 for the time, a state before any index
     * has been handled.
     */
    public SwipeSelectionState() {
        this(-1, -1, 0L);
    }

    /**
     * gestureStartIndex is always taken from source. Bit 2 of mask keeps the source
     * lastProcessedIndex and bit 4 keeps the source lastUpdateTime, each instead of the argument.
     * For example, copy(s, 7, 1000L, 4) gives index 7 with the time of s.
     */
    public static SwipeSelectionState copy(SwipeSelectionState source, int lastProcessedIndex, long lastUpdateTime, int mask) {
        if ((mask & 2) != 0) {
            lastProcessedIndex = source.lastProcessedIndex;
        }
        if ((mask & 4) != 0) {
            lastUpdateTime = source.lastUpdateTime;
        }
        return new SwipeSelectionState(source.gestureStartIndex, lastProcessedIndex, lastUpdateTime);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SwipeSelectionState)) {
            return false;
        }
        SwipeSelectionState that = (SwipeSelectionState) other;
        return this.gestureStartIndex == that.gestureStartIndex
                && this.lastProcessedIndex == that.lastProcessedIndex
                && this.lastUpdateTime == that.lastUpdateTime;
    }

    @Override
    public int hashCode() {
        // The fields are combined with the factor 31 in the same order equals compares them, so
        // equal states always hash alike.
        return ((Integer.hashCode(gestureStartIndex) * 31
                + Integer.hashCode(lastProcessedIndex)) * 31) + Long.hashCode(lastUpdateTime);
    }

    @Override
    public String toString() {
        return "SwipeSelectionState(gestureStartIndex="
                + gestureStartIndex + ", lastProcessedIndex="
                + lastProcessedIndex + ", lastUpdateTime="
                + lastUpdateTime + ')';
    }
}
