package app.camera3;

/**
 * Holds label and result for re-entering the static PhonePresenceHeartbeat.runLegacyProbe.
 */
public final class StoreContinuation extends n5.c_2 {
	public int label;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public StoreContinuation(PhonePresenceHeartbeat owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// owner is passed explicitly to the static method.
		return PhonePresenceHeartbeat.runLegacyProbe(owner, this);
	}
}
