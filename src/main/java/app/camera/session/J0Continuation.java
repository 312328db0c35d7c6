/*
 * Frame for LumixCameraSession.readSlotList with no saved locals beyond label and result; on
 * resume it records the result and calls readSlotList with this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class J0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public final LumixCameraSession owner;

    public J0Continuation(final LumixCameraSession session, final ContinuationImpl completion) {
        super(completion);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.readSlotList(this);
    }
}
