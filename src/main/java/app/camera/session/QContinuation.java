/*
 * Frame for NikonCameraManager.bootstrapSession that saves an Exception and a store manager along
 * with label and result; resuming re-enters bootstrapSession with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public Exception error;
    public NikonCameraManager store;
    public final NikonCameraManager owner;

    public QContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.bootstrapSession(this);
    }
}
