/*
 * Coroutine continuation for UsbCameraSession.fetchPhotoHandles. Besides the resume value and
 * label it saves a CameraManager, a session, a List, an Iterator and an int, so iteration state
 * outlives a suspension.
 */
package app.camera;

import app.camera.session.CameraManager;
import java.util.Iterator;
import java.util.List;

public final class EnumerateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public CameraManager cameraManager;
    public int label;
    public UsbCameraSession savedSession;
    public List savedList;
    public int savedInt;
    public Iterator savedIterator;
    public final UsbCameraSession session;

    public EnumerateContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit set here is how fetchPhotoHandles, under Kotlin's coroutine convention,
        // tells a resume from a new call.
        this.label |= Integer.MIN_VALUE;
        return this.session.fetchPhotoHandles(this);
    }
}
