/*
 * Resumes MtpSession.getThumbnail as a coroutine frame: invokeSuspend saves the incoming result in
 * state, raises the sign bit of flags and calls getThumbnail again with null and this frame, which
 * also carries key, mutex and value.
 */
package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraAuthContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final MtpSession session;
    public Object value;
    public Object state;
    public CameraPhotoKey key;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int flags;

    public CameraAuthContinuation(MtpSession session, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.session.getThumbnail(null, this);
    }
}
