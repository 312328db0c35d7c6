/*
 * Coroutine continuation for UsbCameraSession.stopLiveView, which saves only a session besides the
 * resume value and label.
 */
package app.camera;

public final class SessionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public SessionContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // stopLiveView takes no other arguments, so this continuation is the only thing passed
        // back in.
        return this.session.stopLiveView(this);
    }
}
