/*
 * Coroutine continuation for the static UsbCameraSession.probeDevice, saving a UsbDevice, a
 * session and two ints between resumptions.
 */
package app.camera;

import android.hardware.usb.UsbDevice;

public final class ProbeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UsbDevice device;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;
    public Object result;
    public int firstSavedInt;
    public int secondSavedInt;

    public ProbeContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The static method is re-entered with this.session, a null device argument and this
        // continuation; label's sign bit marks the resume.
        return UsbCameraSession.probeDevice(this.session, null, this);
    }
}
