package seq;

import java.util.Iterator;

/**
 * The first count elements of source (take) or all of them after the first count (drop);
 * CountedIterator walks it in the matching mode.
 */
public final class CountedSequence implements Sequence {
    public final Sequence source;
    public final int count;
    public final boolean take;

    public CountedSequence(Sequence source, int count, boolean take) {
        this.source = source;
        this.count = count;
        this.take = take;
    }

    @Override
    public final Iterator iterator() {
        return take ? new CountedIterator(this, (byte) 0) : new CountedIterator(this);
    }
}
