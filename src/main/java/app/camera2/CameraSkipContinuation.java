/*
 * Frame for SonyContentSource.getAvailability, which receives only this frame. invokeSuspend saves
 * the resume value, sets the sign bit of state and returns getAvailability's result through a
 * local, unchanged. sonySource, set in the constructor, is the target; owner and mutex are not
 * touched.
 */
package app.camera2;

public final class CameraSkipContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SonyContentSource owner;
    public final SonyContentSource sonySource;
    public Object value;
    public int state;
    public kotlinx.coroutines.sync.Mutex mutex;

    public CameraSkipContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        this.state |= 0x80000000;
        SonyContentSource source = this.sonySource;
        kotlin.coroutines.jvm.internal.ContinuationImpl continuation = this;
        Object result = source.getAvailability(continuation);
        return result;
    }
}
