/*
 * Frame for LumixCameraSession.closeRuntime that saves a Mutex, an object value and a Throwable
 * cause across suspension; resuming calls closeRuntime with this frame alone.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RCatchContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public kotlinx.coroutines.sync.Mutex flow;
    public Object value;
    /**
     * The Throwable is kept so it outlives the suspension.
     */
    public Throwable cause;
    public final LumixCameraSession owner;

    public RCatchContinuation(final LumixCameraSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.closeRuntime(this);
    }
}
