/*
 * Holds the suspended state of CanonLiveViewFrameCommand.execute. On resumption it keeps the
 * delivered value in result, sets the sign bit of state and calls execute again with a null first
 * argument and itself.
 */
package canon;

public final class ByteArrayContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public CanonLiveViewFrameCommand receiver;
    public byte[] bytes;
    public final CanonLiveViewFrameCommand owner;
    public Object result;
    public int state;

    public ByteArrayContinuation(CanonLiveViewFrameCommand canonLiveViewFrameCommand, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonLiveViewFrameCommand;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
