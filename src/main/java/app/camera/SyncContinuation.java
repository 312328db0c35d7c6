package app.camera;

/**
 * Keeps the callback and both lock objects of openDevice while it waits.
 */
public final class SyncContinuation extends n5.c_2 {
    public Object firstSaved;
    public Object result;
    public v5.c_2 savedCallback;
    public o6.a_2 firstLock;
    public o6.a_2 secondLock;
    public Object secondSaved;
    public int label;
    public final UsbCameraSession session;

    public SyncContinuation(UsbCameraSession usbCameraSession, n5.c_2 continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    /**
     * Sets label's sign bit before re-entering openDevice with this object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.session.openDevice(null, null, this);
    }
}
