/*
 * Frame for CanonCameraManager.getPropertyValue with only label and result saved; when resumed it
 * records the result and calls getPropertyValue with zero and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QContinuation2 extends ContinuationImpl {
    public int state;
    public Object result;
    public final CanonCameraManager owner;

    public QContinuation2(final CanonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.getPropertyValue(0, this);
    }
}
