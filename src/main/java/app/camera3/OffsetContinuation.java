package app.camera3;

/**
 * Holds offset and store between resumptions of runHeartbeatLoop.
 */
public final class OffsetContinuation extends n5.c_2 {
	public long offset;
	public int label;
	public PhonePresenceHeartbeat store;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public OffsetContinuation(PhonePresenceHeartbeat owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// Static method; owner is passed as its first argument.
		return PhonePresenceHeartbeat.runHeartbeatLoop(
				owner, this);
	}
}
