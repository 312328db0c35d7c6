/*
 * Lazy mapping sequence: each iterator() call builds a new MappingIterator, which opens its own
 * iterator over source and applies transform per element.
 */
package seq;

import kotlin.jvm.functions.Function1;

import java.util.Iterator;

public final class MappedSequence implements Sequence {
    public final Sequence source;
    public final Function1 transform;

    public MappedSequence(final Sequence source, final Function1 transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
