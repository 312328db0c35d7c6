/*
 * Frame for MTPImportScreenUpdater.dispatch holding a Mutex plus two saved objects between
 * suspensions; on resume it stores the incoming result and re-enters dispatch with a null
 * argument.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class BContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    /**
     * Mutex reference saved in the frame across suspension.
     */
    public kotlinx.coroutines.sync.Mutex source;
    public Object first;
    public Object second;
    public final MTPImportScreenUpdater owner;

    public BContinuation(final MTPImportScreenUpdater eventPump, final ContinuationImpl completion) {
        super(completion);
        this.owner = eventPump;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.dispatch(null, this);
    }
}
