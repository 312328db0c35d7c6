/*
 * Frame for PtpCamera.queryObjectHandles saving an int index and a queue camera reference;
 * resuming calls queryObjectHandles with zero as the int argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class V0Continuation extends ContinuationImpl {
    public int state;
    public int index;
    public PtpCamera queue;
    public Object result;
    public final PtpCamera owner;

    public V0Continuation(final PtpCamera manager, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.queryObjectHandles(0, this);
    }
}
