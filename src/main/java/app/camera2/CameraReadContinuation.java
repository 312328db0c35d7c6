/*
 * Resumes SonyContentSource.fetchPage(0, this): invokeSuspend writes the resume result to state,
 * sets the sign bit of flags and returns the call's result; count, cursor and value are untouched
 * here.
 */
package app.camera2;

public final class CameraReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int count;
    public kotlinx.coroutines.sync.Mutex cursor;
    public final SonyContentSource sonySource;
    public Object value;
    public Object state;
    public int flags;

    public CameraReadContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.state = result;
        this.flags |= 0x80000000;
        return this.sonySource.fetchPage(0, this);
    }
}
