/*
 * Coroutine continuation for UsbCameraSession.resumeTransfer, keeping a PhotoInfo and a session
 * while that call is suspended.
 */
package app.camera;

public final class StorageContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public PhotoInfo photoInfo;
    public int label;
    public final UsbCameraSession session;

    public StorageContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // resumeTransfer runs again with null as its first argument and this object after label's
        // sign bit is set.
        return this.session.resumeTransfer(null, this);
    }
}
