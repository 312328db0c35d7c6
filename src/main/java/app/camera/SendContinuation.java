/*
 * Coroutine continuation for UsbCameraSession.readThumbnailBytes, keeping a long and two untyped
 * objects across its suspension.
 */
package app.camera;

public final class SendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public long savedLong;
    public Object firstSaved;
    public Object secondSaved;
    public int label;
    public final UsbCameraSession session;

    public SendContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Resumption calls readThumbnailBytes with 0L and null for its first two parameters and
        // this object as the continuation.
        return this.session.readThumbnailBytes(0L, null, this);
    }
}
