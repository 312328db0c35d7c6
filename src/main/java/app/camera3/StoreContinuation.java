/*
 * Holds only the step label and the delivered value for PhonePresenceHeartbeat.runLegacyProbe. On
 * resumption it re-enters that method with this object as the sole argument.
 */
package app.camera3;

public final class StoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public final PhonePresenceHeartbeat owner;

	public StoreContinuation(PhonePresenceHeartbeat owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.runLegacyProbe(this);
	}
}
