/*
 * Resumes CanonSessionBootstrapAction.sendCommand. The delivered value goes into result, state
 * gets its sign bit set, and sendCommand is called again with three nulls and this object. The
 * name field is public and the constructor leaves it null.
 */
package canon;

public final class NameContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String name;
    public final CanonSessionBootstrapAction owner;
    public Object result;
    public int state;

    public NameContinuation(CanonSessionBootstrapAction canonSessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonSessionBootstrapAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.owner.sendCommand(null, null, null, this);
    }
}
