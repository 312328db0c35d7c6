package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for bootstrapSession. The cursor field holds a manager across a suspension,
 * separately from the fixed owner.
 */
public final class S0Continuation extends ContinuationImpl {
    public int state;
    public CanonCameraManager cursor;
    public Object result;
    public final CanonCameraManager owner;

    public S0Continuation(final CanonCameraManager manager, final ContinuationImpl completion) {
        super(completion);
        this.owner = manager;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.bootstrapSession(this);
    }
}
