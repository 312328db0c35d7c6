/*
 * Carries the suspended state of CanonStorageInfoAction.execute, with public fields for a
 * collection, an index, an iterator and a session that execute can read back. On resumption it
 * stores the value in result, sets the sign bit of state and re-enters execute with a null first
 * argument.
 */
package canon;

import app.channel.CommandChannel;
import java.util.Collection;
import java.util.Iterator;

public final class CollectionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Collection collection;
    public int index;
    public Collection items;
    public Iterator iterator;
    public CommandChannel session;
    public final CanonStorageInfoAction source;
    public Object result;
    public int state;

    public CollectionContinuation(CanonStorageInfoAction vendorAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = vendorAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.source.execute(null, this);
    }
}
