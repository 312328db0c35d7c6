/*
 * Frame for NikonCameraManager.fetchObjectInfoAsync keeping a long offset, a store reference, the
 * label and the result; on resume fetchObjectInfoAsync runs again with zero as its long argument.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DContinuation extends ContinuationImpl {
    public int state;
    public long offset;
    public NikonCameraManager store;
    public Object result;
    public final NikonCameraManager owner;

    public DContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.fetchObjectInfoAsync(0L, this);
    }
}
