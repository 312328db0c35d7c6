/*
 * Coroutine continuation carrying the suspended state of UsbCameraSession.refreshUsbBuffer between
 * resumptions: last resume value, saved session and label.
 */
package app.camera;

public final class ConnectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public ConnectContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Per Kotlin's coroutine convention the sign bit tells refreshUsbBuffer it is being
        // resumed, not called fresh.
        this.label |= Integer.MIN_VALUE;
        return this.session.refreshUsbBuffer(this);
    }
}
