/*
 * Coroutine continuation for UsbCameraSession.openDevice, saving two kotlinx Mutex references, a
 * Function1 callback and two untyped values across suspension, along with the resume value and
 * label.
 */
package app.camera;

public final class SyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object firstSaved;
    public Object result;
    public kotlin.jvm.functions.Function1 savedCallback;
    public kotlinx.coroutines.sync.Mutex firstLock;
    public kotlinx.coroutines.sync.Mutex secondLock;
    public Object secondSaved;
    public int label;
    public final UsbCameraSession session;

    public SyncContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // openDevice is re-entered with null for both of its leading parameters and this
        // continuation last.
        return this.session.openDevice(null, null, this);
    }
}
