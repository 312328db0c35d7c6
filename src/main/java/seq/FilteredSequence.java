/*
 * Holds a source sequence, a predicate and a negate flag, each set once by the constructor; every
 * iterator() call returns a new Flow built from this instance.
 */
package seq;

import kotlin.jvm.functions.Function1;

import java.util.Iterator;

public final class FilteredSequence implements Sequence {
    public final Sequence source;
    public final Function1 predicate;

    public final boolean negate;

    public FilteredSequence(Sequence source, boolean negate, Function1 predicate) {
        this.source = source;
        this.negate = negate;
        this.predicate = predicate;
    }

    @Override
    public final Iterator iterator() {
        return new Flow(this);
    }
}
