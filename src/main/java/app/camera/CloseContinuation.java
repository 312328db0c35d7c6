/*
 * Coroutine continuation holding the suspended state of UsbCameraSession.startLiveView: the latest
 * resume value, a saved session and the state label.
 */
package app.camera;

public final class CloseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public CloseContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Under Kotlin's coroutine convention the sign bit marks this entry as a resume before
        // startLiveView runs again with this object.
        this.label |= Integer.MIN_VALUE;
        return this.session.startLiveView(this);
    }
}
