/*
 * Coroutine continuation for UsbCameraSession.forceReconnect, holding the UsbDevice and session
 * saved across its suspension, plus the resume value and label.
 */
package app.camera;

import android.hardware.usb.UsbDevice;

public final class DeviceContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public UsbDevice device;
    public UsbCameraSession savedSession;
    public int label;
    public final UsbCameraSession session;

    public DeviceContinuation(UsbCameraSession usbCameraSession, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.session = usbCameraSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // After label's sign bit is set, forceReconnect is re-entered with a null first argument
        // and this continuation.
        return this.session.forceReconnect(null, this);
    }
}
