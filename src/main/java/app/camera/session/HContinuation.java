package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HContinuation extends ContinuationImpl {
    public int length;
    public long offset;
    public int state;
    public Object result;
    public final CameraManager owner;

    public HContinuation(final CameraManager cameraManager, final ContinuationImpl completion) {
        super(completion);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        // The length and offset saved in this frame go to readPartialObject; the handle argument
        // passed on resume is zero.
        return this.owner.readPartialObject(0L, this.offset, this.length, this);
    }
}
