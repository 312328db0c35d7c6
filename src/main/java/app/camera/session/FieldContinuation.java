/*
 * Frame for ItemLoader.load saving an ItemLoader, a TransferRange and a long timestamp between
 * suspensions; resuming calls load on the owner with two null arguments and this frame.
 */
package app.camera.session;

import f4.ItemLoader;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FieldContinuation extends ContinuationImpl {
    public int state;
    public ItemLoader first;
    public TransferRange second;
    public long timestamp;
    public Object result;
    public final ItemLoader owner;

    public FieldContinuation(
            final ItemLoader first,
            final ContinuationImpl completion) {
        super(completion);
        this.owner = first;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.load(null, null, this);
    }
}
