package app.camera2;

public final class CameraReadContinuation extends n5.c_2 {
    public int count;
    public o6.c_2 cursor;
    public final SonyContentSource sonySource;
    public Object value;
    public Object state;
    public int flags;

    public CameraReadContinuation(SonyContentSource contentSource, n5.c_2 completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        // Sets only the sign bit of flags, then re-enters fetchPage with 0 and this frame.
        this.flags |= 0x80000000;
        return this.sonySource.fetchPage(0, this);
    }
}
