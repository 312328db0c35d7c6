/*
 * Resumes CanonSessionBootstrapAction.getResponseBytes: it stores the incoming value in result,
 * sets the sign bit of state, and calls getResponseBytes again with three nulls and this object as
 * the continuation.
 */
package canon;

public final class ParamContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String name;
    public final CanonSessionBootstrapAction owner;
    public Object result;
    public int state;

    public ParamContinuation(CanonSessionBootstrapAction canonSessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonSessionBootstrapAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.owner.getResponseBytes(null, null, null, this);
    }
}
