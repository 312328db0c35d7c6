/*
 * Frame for NikonCameraManager.applyCaptureDestination keeping an int offset and a store manager;
 * resuming calls applyCaptureDestination with null, zero and this frame after recording the
 * result.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WBContinuation extends ContinuationImpl {
    public int state;
    public int offset;
    public Object result;
    public NikonCameraManager store;
    public final NikonCameraManager owner;

    public WBContinuation(final NikonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.applyCaptureDestination(null, 0, this);
    }
}
