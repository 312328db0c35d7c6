/*
 * Resumes MtpSession.fetchPage with 0 and this frame, after saving the resume result in state and
 * setting bit 31 of flags; value, mutex and count are not touched here.
 */
package app.camera2;

public final class CameraInitContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final MtpSession session;
    public Object value;
    public Object state;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int flags;
    public int count;

    public CameraInitContinuation(MtpSession session, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.session.fetchPage(0, this);
    }
}
