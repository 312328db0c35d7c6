package app.camera2;

public final class CameraMapContinuation extends n5.c_2 {
    public Object target;
    public Object item;
    public Object value;
    public int state;
    public final SonyContentSource sonySource;

    public CameraMapContinuation(SonyContentSource contentSource, n5.c_2 completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Sets only the sign bit of state, then re-enters the static withSession with the source,
        // null and this frame.
        this.state |= 0x80000000;
        SonyContentSource source = this.sonySource;
        n5.c_2 continuation = this;
        Object result = SonyContentSource.withSession(source, null, continuation);
        return result;
    }
}
