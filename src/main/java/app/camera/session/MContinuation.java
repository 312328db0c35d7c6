/*
 * Frame for LumixCameraSession.runSerialized that keeps a stream object, a Mutex and the
 * SuspendLambda being run across suspension; resuming calls runSerialized with a null first
 * argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class MContinuation extends ContinuationImpl {
    public int state;
    public Object stream;
    /**
     * Mutex reference saved in the frame while the coroutine is suspended.
     */
    public kotlinx.coroutines.sync.Mutex sink;
    public Object result;
    public SuspendLambda value;
    public final LumixCameraSession owner;

    public MContinuation(final LumixCameraSession session, final Continuation completion) {
        super(completion);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.runSerialized(null, this);
    }
}
