package app.camera2;

public final class CameraHandshakeContinuation extends n5.c_2 {
    public final MtpSession session;
    public o6.a_2 token;
    public Object state;
    public int flags;
    public MtpSession owner;
    public MtpSession current;

    public CameraHandshakeContinuation(MtpSession session, n5.c_2 completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        // Sets only the sign bit of flags, then re-enters getAvailability with this frame.
        this.flags |= 0x80000000;
        return this.session.getAvailability(this);
    }
}
