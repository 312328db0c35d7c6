/*
 * Keeps only the step label and the delivered value for CameraEventUseCase.fetchCachedBytes. It
 * calls that method again with this object after setting label's sign bit.
 */
package app.camera3;

public final class ResultContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public final CameraEventUseCase owner;

	public ResultContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.fetchCachedBytes(null, null, this);
	}
}
