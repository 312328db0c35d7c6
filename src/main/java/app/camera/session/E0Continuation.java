package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for disconnect. The session field keeps the session reference still needed after the
 * suspended step finishes.
 */
public final class E0Continuation extends ContinuationImpl {
    public int state;
    public Object result;
    public LumixCameraSession session;
    public final LumixCameraSession owner;

    public E0Continuation(final LumixCameraSession session, final ContinuationImpl completion) {
        super(completion);
        this.owner = session;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.disconnect(this);
    }
}
