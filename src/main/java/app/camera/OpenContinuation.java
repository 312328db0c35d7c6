/*
 * Coroutine continuation for UsbCameraSession.downloadPhotoBytes, keeping a CameraPhotoKey and a
 * session together with the resume value and label during suspension.
 */
package app.camera;

import app.camera.cache.CameraPhotoKey;

public final class OpenContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbCameraSession savedSession;
    public CameraPhotoKey savedKey;
    public int label;
    public final UsbCameraSession session;

    public OpenContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // label's sign bit is set, then downloadPhotoBytes runs again with a null first argument
        // and this continuation.
        return this.session.downloadPhotoBytes(null, this);
    }
}
