/*
 * Frame for SonyContentSource.getThumbnail: the resume result goes into state, bit 31 of flags is
 * set, and getThumbnail(null, this) is called again; key, mutex and value are public slots this
 * class never reads.
 */
package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraDeleteContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object state;
    public final SonyContentSource sonySource;
    public Object value;
    public CameraPhotoKey key;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int flags;

    public CameraDeleteContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.sonySource.getThumbnail(null, this);
    }
}
