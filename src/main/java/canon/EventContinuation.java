package canon;

public final class EventContinuation extends n5.c_2 {
    public Object buffer;
    public byte[] bytes;
    public Object extra;
    public Object key;
    public final CanonSessionBootstrapAction owner;
    public Object result;
    public int state;

    public EventContinuation(CanonSessionBootstrapAction canonSessionBootstrapAction, n5.c_2 continuation) {
        super(continuation);
        this.owner = canonSessionBootstrapAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets only the sign bit of state, keeping its lower bits, and re-enters bootstrap with a
        // null first argument.
        this.state |= Integer.MIN_VALUE;
        return this.owner.bootstrap(null, this);
    }
}
