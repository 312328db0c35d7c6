/*
 * Holds the suspended state of CanonStandardAction.execute. Besides result and state, it keeps the
 * integer fields count, idAsync and idUnlock together with a receiver and a session. On
 * resumption, result receives the delivered value before state changes.
 */
package canon;

import app.channel.CommandChannel;

public final class ShutterContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int count;
    public int idAsync;
    public int idUnlock;
    public CanonStandardAction receiver;
    public CommandChannel session;
    public final CanonStandardAction source;
    public Object result;
    public int state;

    public ShutterContinuation(CanonStandardAction canonStandardAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = canonStandardAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state and resumes through execute, the same entry point
        // ModeContinuation uses.
        this.state |= Integer.MIN_VALUE;
        return this.source.execute(null, this);
    }
}
