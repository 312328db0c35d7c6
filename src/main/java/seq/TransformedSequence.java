/*
 * Pairs a source sequence and transform with a FunctionDispatcher stored as context; each
 * iterator() call returns a new Flow built from this instance, the same iterator class
 * FilteredSequence uses.
 */
package seq;

import app.camera.FunctionDispatcher;

import kotlin.jvm.functions.Function1;

import java.util.Iterator;

public final class TransformedSequence implements Sequence {
    public final Sequence source;
    public final Function1 transform;

    public final FunctionDispatcher context;

    public TransformedSequence(Sequence source, Function1 transform, FunctionDispatcher dispatcher) {
        this.source = source;
        this.transform = transform;
        this.context = dispatcher;
    }

    @Override
    public final Iterator iterator() {
        return new Flow(this);
    }
}
