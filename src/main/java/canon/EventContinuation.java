package canon;

public final class EventContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object buffer;
    public byte[] bytes;
    public Object extra;
    public Object key;
    public final CanonSessionBootstrapAction owner;
    public Object result;
    public int state;

    public EventContinuation(CanonSessionBootstrapAction canonSessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonSessionBootstrapAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets only the sign bit of state, keeping its lower bits, and re-enters execute with a
        // null first argument.
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
