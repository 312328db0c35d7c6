/*
 * Stateless singleton sequence: take and drop ignore n, even a negative one, and return EMPTY, and
 * iteration uses Kotlin's EmptyIterator, which yields nothing.
 */
package seq;

import kotlin.collections.EmptyIterator;

import java.util.Iterator;

public final class EmptySequence implements Sequence, SliceableSequence {
    public static final EmptySequence EMPTY = new EmptySequence();

    @Override
    public final Sequence take(int n) {
        return EMPTY;
    }

    @Override
    public final Sequence drop(int n) {
        return EMPTY;
    }

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
