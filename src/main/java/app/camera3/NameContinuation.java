/*
 * Keeps a name between suspensions of CameraEventUseCase.enqueueReusedData. It resumes that method
 * with this object after storing the delivered value and setting label's sign bit.
 */
package app.camera3;

public final class NameContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public String name;
	public final CameraEventUseCase owner;

	public NameContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.enqueueReusedData(null, null, null,
				null, this);
	}
}
