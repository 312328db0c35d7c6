package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraPollContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public SonyContentSource owner;
    public CameraPhotoKey key;

    public CameraPollContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters findItemInfo with null and this frame.
        this.state |= 0x80000000;
        return this.sonySource.findItemInfo(null, this);
    }
}
