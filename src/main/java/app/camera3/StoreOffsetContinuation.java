/*
 * Keeps the heartbeat object across suspensions of PhonePresenceHeartbeat.sendHeartbeat. On
 * resumption it stores the delivered value and calls sendHeartbeat with a zero long and this
 * object.
 */
package app.camera3;

public final class StoreOffsetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public PhonePresenceHeartbeat store;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public StoreOffsetContinuation(PhonePresenceHeartbeat owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.sendHeartbeat(0L, this);
	}
}
