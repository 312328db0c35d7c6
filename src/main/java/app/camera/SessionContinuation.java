package app.camera;

public final class SessionContinuation extends n5.c_2 {
    public Object result;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public SessionContinuation(UsbCameraSession usbCameraSession, n5.c_2 continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    /**
     * Marks a resume through label's sign bit, then re-enters stopLiveView with this object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.session.stopLiveView(this);
    }
}
