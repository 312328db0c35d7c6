/*
 * Coroutine continuation for UsbCameraSession.loadThumbnail, which saves one long and a session
 * across a suspension.
 */
package app.camera;

public final class ReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public long savedLong;
    public int label;
    public final UsbCameraSession session;

    public ReadContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // loadThumbnail gets 0L for its long parameter on re-entry, after label's sign bit is set.
        return this.session.loadThumbnail(0L, this);
    }
}
