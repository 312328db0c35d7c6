package canon;

public final class ByteArrayContinuation extends n5.c_2 {
    public CanonLiveViewFrameCommand receiver;
    public byte[] bytes;
    public final CanonLiveViewFrameCommand owner;
    public Object result;
    public int state;

    public ByteArrayContinuation(CanonLiveViewFrameCommand canonLiveViewFrameCommand, n5.c_2 continuation) {
        super(continuation);
        this.owner = canonLiveViewFrameCommand;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets only the sign bit of state, then re-enters execute with a null first argument.
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
