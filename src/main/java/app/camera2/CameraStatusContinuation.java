/*
 * Resumes MtpSession.fetchDirectoryPage: value takes the resume result, bit 31 of flags is set,
 * and the result of fetchDirectoryPage(null, 0, this) is returned; count, cursor, mutex and target
 * stay as they are.
 */
package app.camera2;

public final class CameraStatusContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final MtpSession session;
    public Object target;
    public Object value;
    public kotlinx.coroutines.sync.Mutex mutex;
    public CameraPageCursor cursor;
    public int flags;
    public int count;

    public CameraStatusContinuation(MtpSession session, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.flags |= 0x80000000;
        return this.session.fetchDirectoryPage(null, 0, this);
    }
}
