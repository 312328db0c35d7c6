/*
 * Lazily drops or limits a CountedSequence's elements over one iterator from its source, with the
 * constructor chosen fixing the mode and remaining counting down from the sequence's count. Mode 0
 * does its skipping on the first hasNext or next call; mode 1 stops once remaining reaches zero or
 * the source runs out.
 */
package seq;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Mode 0 skips the first "remaining" elements of the source; mode 1 yields at most that many.
public final class CountedIterator implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {

    /**
     * Counts down in both modes; in mode 0 it stays above zero only if the source ran out first.
     */
    public int remaining;

    public final Iterator source;
    public final int mode;

    public CountedIterator(CountedSequence seq, byte flag) {
        source = seq.source.iterator();
        remaining = seq.count;
        mode = 1;
    }

    @Override
    public final boolean hasNext() {
        switch (mode) {
            // With count 2 over [a, b, c], the loop discards a and b, then reports true for c;
            // over [a] it discards a and returns false.
            case 0:
                while (true) {
                    int left = this.remaining;
                    Iterator it = this.source;
                    if (left <= 0 || !it.hasNext()) {
                        return this.source.hasNext();
                    }
                    it.next();
                    this.remaining--;
                }
            default:
                return this.remaining > 0 && this.source.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (mode) {
            case 0:
                while (true) {
                    int left = this.remaining;
                    Iterator it = this.source;
                    if (left <= 0 || !it.hasNext()) {
                        return this.source.next();
                    }
                    it.next();
                    this.remaining--;
                }
            default:
                // Checks remaining before touching the source, so a count of 0 throws without
                // reading any element.
                if (this.remaining == 0) {
                    throw new NoSuchElementException();
                } else {
                    this.remaining--;
                    return this.source.next();
                }
        }
    }

    @Override
    public final void remove() {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public CountedIterator(CountedSequence seq) {
        mode = 0;
        source = seq.source.iterator();
        remaining = seq.count;
    }
}
