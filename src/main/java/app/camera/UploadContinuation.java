/*
 * Coroutine continuation for UsbCameraSession.loadCachedThumbnail. It saves a session, four
 * untyped values, a Serializable, a kotlinx Mutex and two longs, so that call can pause and resume
 * with its locals intact.
 */
package app.camera;

import java.io.Serializable;

public final class UploadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public Object firstSaved;
    public Object secondSaved;
    public Object thirdSaved;
    public Serializable savedSerializable;
    public Object fourthSaved;
    public kotlinx.coroutines.sync.Mutex savedLock;
    public long firstSavedLong;
    public long secondSavedLong;
    public int label;
    public final UsbCameraSession session;

    public UploadContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // loadCachedThumbnail is re-entered with 0L, 0L and null for its three leading parameters.
        return this.session.loadCachedThumbnail(0L, 0L, null, this);
    }
}
