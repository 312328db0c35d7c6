package seq;

import i5.a0_2;

import java.util.Iterator;

public final class EmptySequence implements Sequence, SliceableSequence {
    public static final EmptySequence EMPTY = new EmptySequence();

    /**
     * Both take and drop return the shared EMPTY instance whatever n is.
     */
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
        return a0_2.b;
    }
}
