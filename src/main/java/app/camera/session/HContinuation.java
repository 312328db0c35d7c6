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
        // Static call. The length and offset fields are saved in this frame, while the arguments
        // passed on resume are all zero.
        return CameraManager.readChunk(0, 0L, 0L, this.owner, this);
    }
}
