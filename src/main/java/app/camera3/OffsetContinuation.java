/*
 * Resumes PhonePresenceHeartbeat.runHeartbeatLoop and keeps a long offset and the heartbeat object
 * between suspensions. The delivered value is saved and label's sign bit set before the loop
 * method is called again.
 */
package app.camera3;

public final class OffsetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public long offset;
	public int label;
	public PhonePresenceHeartbeat store;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public OffsetContinuation(PhonePresenceHeartbeat owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.runHeartbeatLoop(this);
	}
}
