/*
 * Suspension frame for PhonePresenceHeartbeat.measureRtt. It keeps the heartbeat and two longs
 * across suspension, then stores the result and calls measureRtt again with label's top bit set.
 */
package app.camera3;

public final class TimerContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PhonePresenceHeartbeat L$0;
    public long J$0;
    public long J$1;
    public Object result;
    public int label;
    public final PhonePresenceHeartbeat this$0;

    public TimerContinuation(PhonePresenceHeartbeat phonePresenceHeartbeat, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = phonePresenceHeartbeat;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.measureRtt(this);
    }
}
