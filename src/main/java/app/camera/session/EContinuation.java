/*
 * Frame for the static CameraManager.waitForEpoch, saving a long epoch and a manager handle;
 * resuming calls waitForEpoch with zero, the owner and this frame, matching its static argument
 * order.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EContinuation extends ContinuationImpl {
    public int state;
    public long epoch;
    public CameraManager handle;
    public Object result;
    public final CameraManager owner;

    public EContinuation(final CameraManager cameraManager, final ContinuationImpl completion) {
        super(completion);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return CameraManager.waitForEpoch(0L, this.owner, this);
    }
}
