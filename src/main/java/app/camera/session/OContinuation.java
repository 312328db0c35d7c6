package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps three ints and a manager so they survive suspension in openPtpSession. The call itself
 * passes none of them.
 */
public final class OContinuation extends ContinuationImpl {
    public int state;
    public CameraManager store;
    public int first;
    public int second;
    public int third;
    public Object result;
    public final CameraManager owner;

    public OContinuation(final CameraManager cameraManager, final ContinuationImpl completion) {
        super(completion);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.openPtpSession(this);
    }
}
