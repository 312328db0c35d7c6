/*
 * Resumes SonyContentSource.fetchDirectoryPage with null, 0 and this frame. The resume result goes
 * into value and bit 31 of state is set first; target, cursor, mutex and offset are public slots
 * this class leaves unchanged.
 */
package app.camera2;

public final class CameraSeekContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object target;
    public CameraPageCursor cursor;
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public kotlinx.coroutines.sync.Mutex mutex;
    public int offset;

    public CameraSeekContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.sonySource.fetchDirectoryPage(null, 0, this);
    }
}
