/*
 * Resumes SonyPhotoFetchService.diagnoseLightweight with this object after saving the delivered
 * value and setting the sign bit of label; it keeps no other state.
 */
package app.camera3;

public final class ServiceContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public final SonyPhotoFetchService owner;

	public ServiceContinuation(SonyPhotoFetchService owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.diagnoseLightweight(null, this);
	}
}
