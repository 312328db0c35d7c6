package canon;

public final class LiveViewContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CanonCaptureCommand receiver;
    public int count;
    public Object result;
    public final CanonCaptureCommand source;
    public int state;

    public LiveViewContinuation(CanonCaptureCommand canonCaptureCommand, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.source = canonCaptureCommand;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only ORs the sign bit into state, so lower bits set elsewhere are kept; execute is
        // then re-entered with a null command and this object.
        this.state |= Integer.MIN_VALUE;
        return this.source.execute(null, this);
    }
}
