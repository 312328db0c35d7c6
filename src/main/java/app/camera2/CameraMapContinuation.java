/*
 * Frame for SonyContentSource.withSession. invokeSuspend saves the incoming value, sets bit 31 of
 * state, then calls withSession(null, this) through local copies and returns that call's result as
 * is, which may be the coroutine suspension marker.
 */
package app.camera2;

public final class CameraMapContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object target;
    public Object item;
    public Object value;
    public int state;
    public final SonyContentSource sonySource;

    public CameraMapContinuation(SonyContentSource contentSource, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.sonySource = contentSource;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        this.state |= 0x80000000;
        SonyContentSource source = this.sonySource;
        kotlin.coroutines.jvm.internal.ContinuationImpl continuation = this;
        Object result = source.withSession(null, continuation);
        return result;
    }
}
