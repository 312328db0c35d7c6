/*
 * Each resumption stores the delivered value and sets the sign bit of label, so the step number
 * survives in the low bits. It then re-enters request with this object as its last argument.
 */
package app.camera3;

/**
 * Keeps store and name across resumptions of CloudPrintRepository.request.
 */
public final class NamedStoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public CloudPrintRepository store;
	public String name;
	public Object result;
	public final CloudPrintRepository owner;

	public NamedStoreContinuation(CloudPrintRepository owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.request(null, null, this);
	}
}
