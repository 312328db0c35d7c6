/*
 * Coroutine continuation for UsbCameraSession.pauseSession, saving a CameraReadSession, a boolean
 * and a session across suspension.
 */
package app.camera;

public final class ValidateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public CameraReadSession readSession;
    public boolean savedFlag;
    public int label;
    public final UsbCameraSession session;

    /**
     * Takes a plain kotlin.coroutines.Continuation as its completion, not a ContinuationImpl.
     */
    public ValidateContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // pauseSession gets null, false and null for its leading parameters on re-entry.
        return this.session.pauseSession(null, false, null, this);
    }
}
