/*
 * Frame for PtpCamera.queryStorageIds keeping a store camera reference with label and result; on
 * resume it records the result and calls queryStorageIds with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class X0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public PtpCamera store;
    public final PtpCamera owner;

    public X0Continuation(final PtpCamera manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.queryStorageIds(this);
    }
}
