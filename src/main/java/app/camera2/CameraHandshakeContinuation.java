/*
 * Resumes MtpSession.getAvailability: the resume result is stored in state, bit 31 of flags is
 * set, and getAvailability(this) runs again; token, owner and current are left untouched here.
 */
package app.camera2;

public final class CameraHandshakeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final MtpSession session;
    public kotlinx.coroutines.sync.Mutex token;
    public Object state;
    public int flags;
    public MtpSession owner;
    public MtpSession current;

    public CameraHandshakeContinuation(MtpSession session, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.session.getAvailability(this);
    }
}
