/*
 * Coroutine continuation for UsbCameraSession.loadPhotoWithRetry. It saves the request, a
 * CameraReadSession, the latest LoadOutcome, a CameraManager, a session, two ints and a long, so
 * that method's progress survives each suspension.
 */
package app.camera;

import app.camera.session.CameraManager;

public final class ObjectContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public CameraManager cameraManager;
    public int firstSavedInt;
    public int secondSavedInt;
    public long savedLong;
    public PhotoLoadRequest request;
    public CameraReadSession readSession;
    public LoadOutcome outcome;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public ObjectContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Re-entry passes null, 0 and 0L for the three leading parameters of loadPhotoWithRetry.
        return this.session.loadPhotoWithRetry(null, 0, 0L, this);
    }
}
