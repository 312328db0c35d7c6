/*
 * Coroutine continuation for the static UsbCameraSession.transfer, whose saved state spans eight
 * untyped values, two longs and a CameraPhotoKey besides the resume value and label.
 */
package app.camera;

import app.camera.cache.CameraPhotoKey;

public final class TransferContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public Object firstSaved;
    public Object secondSaved;
    public Object thirdSaved;
    public Object fourthSaved;
    public Object fifthSaved;
    public Object sixthSaved;
    public Object seventhSaved;
    public long firstSavedLong;
    public long secondSavedLong;
    public CameraPhotoKey savedKey;
    public Object eighthSaved;
    public int label;
    public final UsbCameraSession session;

    public TransferContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // transfer takes nine parameters; on re-entry the session comes from this.session, the
        // continuation is this, and the other seven are null or 0L.
        return UsbCameraSession.transfer(this.session, null, null, 0L, null, null, null, 0L, this);
    }
}
