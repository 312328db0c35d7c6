/*
 * Frame for the static CameraManager.restartSession saving a session manager reference; resuming
 * passes the owner and this frame to restartSession, since the static method takes the manager
 * explicitly.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RContinuation extends ContinuationImpl {
    public int state;
    public CameraManager session;
    public Object result;
    public final CameraManager owner;

    public RContinuation(final CameraManager cameraManager, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return CameraManager.restartSession(this.owner, this);
    }
}
