/*
 * Frame for LumixCameraSession.handleEvent keeping a LumixCapture request and a session reference;
 * resuming records the result and re-enters handleEvent with a null first argument and this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public LumixCapture request;
    public LumixCameraSession session;
    public final LumixCameraSession owner;

    public SContinuation(final LumixCameraSession session, final ContinuationImpl completion) {
        super(completion);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.handleEvent(null, this);
    }
}
