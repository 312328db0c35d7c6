/*
 * Coroutine continuation for the session's buffer-fetch call, which takes three longs; it keeps
 * only the resume value and label, with no saved locals.
 */
package app.camera;

public final class PollContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final UsbCameraSession session;

    public PollContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // All three long arguments are 0L on re-entry, with this object as the continuation.
        return this.session.fetchSonyBuffer(0L, 0L, 0L, this);
    }
}
