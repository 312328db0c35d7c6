/*
 * Resumes CanonSessionBootstrapAction.applyStorageIds. After saving the delivered value in result
 * and setting the sign bit of state, it calls applyStorageIds with two nulls and itself. The
 * receiver and session fields are public and start out null.
 */
package canon;

import app.channel.CommandChannel;

public final class SessionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CanonSessionBootstrapAction receiver;
    public CommandChannel session;
    public final CanonSessionBootstrapAction source;
    public Object result;
    public int state;

    public SessionContinuation(CanonSessionBootstrapAction canonSessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = canonSessionBootstrapAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.source.applyStorageIds(null, null, this);
    }
}
