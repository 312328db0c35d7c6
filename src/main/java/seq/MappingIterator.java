/*
 * Iterates the owner's source, applying transform to each element only when next is called;
 * hasNext delegates straight to the source and never invokes transform.
 */
package seq;

import java.util.Iterator;

public final class MappingIterator implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {
    /**
     * Opened once in the constructor, so this iterator walks the source a single time.
     */
    public final Iterator source;
    public final MappedSequence owner;

    public MappingIterator(final MappedSequence mappedSequence) {
        this.owner = mappedSequence;
        this.source = mappedSequence.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public final Object next() {
        return this.owner.transform.invoke(this.source.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
