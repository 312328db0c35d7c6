package app.camera2;

public final class CameraSeekContinuation extends n5.c_2 {
    public Object target;
    public CameraPageCursor cursor;
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public o6.c_2 mutex;
    public int offset;

    public CameraSeekContinuation(SonyContentSource contentSource, n5.c_2 completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Sets only the sign bit of state, then re-enters fetchDirectoryPage with null, 0 and this
        // frame.
        this.state |= 0x80000000;
        return this.sonySource.fetchDirectoryPage(null, 0, this);
    }
}
