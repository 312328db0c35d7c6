/*
 * Coroutine continuation for UsbCameraSession.importPhoto, holding just the resume value and
 * label, with no saved locals.
 */
package app.camera;

public final class ResetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final UsbCameraSession session;

    public ResetContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // importPhoto is resumed with a null first argument after label's sign bit is set.
        return this.session.importPhoto(null, this);
    }
}
