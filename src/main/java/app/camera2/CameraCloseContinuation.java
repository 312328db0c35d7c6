package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraCloseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CameraPhotoKey key;
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public SonyContentSource owner;

    public CameraCloseContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters resolveItem with null and this frame.
        this.state |= 0x80000000;
        return this.sonySource.resolveItem(null, this);
    }
}
