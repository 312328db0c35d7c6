package app.camera2;

public final class CameraRetryContinuation extends n5.c_2 {
    public MtpSession owner;
    public CameraGalleryState page;
    public final MtpSession session;
    public Object value;
    public int state;

    public CameraRetryContinuation(MtpSession session, n5.c_2 completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters reloadGallery with null and 0.
        this.state |= 0x80000000;
        return this.session.reloadGallery(null, 0, this);
    }
}
