package app.camera.session;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for MTPImportScreenUpdater.execute. The sender field keeps the pump across suspension, and the
 * argument passed is null.
 */
public final class CContinuation extends ContinuationImpl {
    public int state;
    public Object result;
    public MTPImportScreenUpdater sender;
    public final MTPImportScreenUpdater owner;

    public CContinuation(final MTPImportScreenUpdater eventPump, final Continuation completion) {
        super(completion);
        this.owner = eventPump;
    }

    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
