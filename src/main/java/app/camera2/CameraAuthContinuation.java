package app.camera2;

import app.camera.cache.CameraPhotoKey;

public final class CameraAuthContinuation extends n5.c_2 {
    public final MtpSession session;
    public Object value;
    public Object state;
    public CameraPhotoKey key;
    public o6.c_2 mutex;
    public int flags;

    public CameraAuthContinuation(MtpSession session, n5.c_2 completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        // Sets only the sign bit of flags, then re-enters getThumbnail with null and this frame.
        return this.session.getThumbnail(null, this);
    }
}
