/*
 * Coroutine continuation for UsbCameraSession.cleanupStaleSession, saving a CameraManager and a
 * session with the resume value and label while it is suspended.
 */
package app.camera;

import app.camera.session.CameraManager;

public final class ListContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public CameraManager cameraManager;
    public int label;
    public UsbCameraSession savedSession;
    public final UsbCameraSession session;

    public ListContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // cleanupStaleSession is re-entered with null as its first argument and this object, after
        // label gets its sign bit.
        return this.session.cleanupStaleSession(null, this);
    }
}
