/*
 * Frame for PtpCamera.runCameraInit saving a store camera reference, label and result; resuming
 * writes the result and calls runCameraInit again with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class X0bContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public PtpCamera store;
    public final PtpCamera owner;

    public X0bContinuation(final PtpCamera manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.runCameraInit(this);
    }
}
