package app.camera3;

/**
 * Keeps store between resumptions of the static sendHeartbeat.
 */
public final class StoreOffsetContinuation extends n5.c_2 {
	public int label;
	public PhonePresenceHeartbeat store;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public StoreOffsetContinuation(PhonePresenceHeartbeat owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// The long argument is 0L on every re-entry.
		return PhonePresenceHeartbeat.sendHeartbeat(owner, 0L, this);
	}
}
