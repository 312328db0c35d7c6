package seq;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator of a FilteredSequence (the source elements whose predicate result differs from negate)
 * or of a TransformedSequence (each source element transformed, then the elements of the iterator
 * its context gives for the result, in order). The next element is looked up lazily.
 */
public final class Flow implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {
    private final Iterator source;
    private final FilteredSequence filtered;
    private final TransformedSequence transformed;
    private Iterator itemIterator;
    private Object nextItem;
    private boolean ready;

    public Flow(FilteredSequence seq) {
        this.filtered = seq;
        this.transformed = null;
        this.source = seq.source.iterator();
    }

    public Flow(TransformedSequence seq) {
        this.filtered = null;
        this.transformed = seq;
        this.source = seq.source.iterator();
    }

    private boolean advance() {
        if (filtered != null) {
            while (source.hasNext()) {
                Object item = source.next();
                if (((Boolean) filtered.predicate.invoke(item)) != filtered.negate) {
                    nextItem = item;
                    return true;
                }
            }
            return false;
        }
        while (itemIterator == null || !itemIterator.hasNext()) {
            if (!source.hasNext()) {
                return false;
            }
            itemIterator = (Iterator) transformed.context.invoke(transformed.transform.invoke(source.next()));
        }
        nextItem = itemIterator.next();
        return true;
    }

    @Override
    public final boolean hasNext() {
        if (!ready) {
            ready = advance();
        }
        return ready;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        Object item = nextItem;
        nextItem = null;
        return item;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
