package canon;

import app.channel.CommandChannel;

public final class ObjectInfoContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object key;
    public CommandChannel session;
    public final CanonDownloadImageAction owner;
    public Object data;
    public Object extra;
    public long handle;
    public Object value;
    public int state;

    public ObjectInfoContinuation(CanonDownloadImageAction canonDownloadImageAction, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = canonDownloadImageAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Sets only the sign bit of state, then re-enters execute with a null first argument and
        // this object as continuation.
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
