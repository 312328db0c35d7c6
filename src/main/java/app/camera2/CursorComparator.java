/*
 * Comparator that defers to a wrapped comparator and, on a tie, orders by object handle read as an
 * unsigned 32-bit value, highest first.
 */
package app.camera2;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

import app.camera.PhotoInfo;

public final class CursorComparator implements Comparator {
    public final Comparator comparator;
    public final MtpSession session;

    public CursorComparator(Comparator comparator, MtpSession session) {
        this.comparator = comparator;
        this.session = session;
    }

    @Override
    public final int compare(Object o, Object o1) {
        final int compare = this.comparator.compare(o, o1);
        if (compare != 0) {
            return compare;
        }
        // Masking with 0xffffffffL makes a handle of -1 compare as 4294967295, not below 0; o1's
        // handle is passed first, which reverses the order.
        final long otherHandle = (long) ((PhotoInfo) o1).getObjectHandle() & 0xffffffffL;
        final AtomicLong sessionCounter = MtpSession.Companion.getSessionCounter();
        return kotlin.comparisons.ComparisonsKt.compareValues(otherHandle, (long) ((PhotoInfo) o).getObjectHandle() & 0xffffffffL);
    }
}
