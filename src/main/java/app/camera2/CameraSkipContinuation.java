package app.camera2;

public final class CameraSkipContinuation extends n5.c_2 {
    public SonyContentSource owner;
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public o6.c_2 mutex;

    public CameraSkipContinuation(SonyContentSource contentSource, n5.c_2 completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Sets only the sign bit of state, then re-enters getAvailability on the stored source
        // with this frame.
        this.state |= 0x80000000;
        SonyContentSource source = this.sonySource;
        n5.c_2 continuation = this;
        Object result = source.getAvailability(continuation);
        return result;
    }
}
