/*
 * Resumes CameraEventUseCase.refreshRating with this object and saves an int index and the step
 * label between suspensions. The delivered value goes into result first.
 */
package app.camera3;

public final class IndexedContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int index;
	public int label;
	public Object result;
	public final CameraEventUseCase owner;

	public IndexedContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.refreshRating(null, this);
	}
}
