/*
 * Frame for CameraManager.handleTransportFailure saving a FailureClass, a store manager and a
 * TransportFailureContext across suspension; resuming stores the result and calls
 * handleTransportFailure with a null first argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import usb.transport.FailureClass;
import usb.transport.TransportFailureContext;

public final class QFContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public FailureClass connection;
    public CameraManager store;
    public TransportFailureContext sessionInfo;
    public final CameraManager owner;

    public QFContinuation(final CameraManager cameraManager, final ContinuationImpl completion) {
        super(completion);
        this.owner = cameraManager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.handleTransportFailure(null, this);
    }
}
