package app.camera.session;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the connection plus the out, in and interrupt endpoints so initializeTransport can use them
 * again after each suspension. The deadline is saved too.
 */
public final class UsbTransferContinuation extends ContinuationImpl {
    public int state;
    public long deadline;
    public Object result;
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint interruptEndpoint;
    public Object scratch;
    public final CameraManager owner;

    public UsbTransferContinuation(final CameraManager cameraManager, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.initializeTransport(this.connection, this.inEndpoint, this.outEndpoint, this.interruptEndpoint, this);
    }
}
