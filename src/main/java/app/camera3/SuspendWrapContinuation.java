/*
 * Resumes CloudPrintRepository.loadPreset and converts its finished value with boxResult before
 * handing it on.
 */
package app.camera3;

public final class SuspendWrapContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public final CloudPrintRepository owner;

	public SuspendWrapContinuation(CloudPrintRepository owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		Object rawResult = owner.loadPreset(this);
		// The suspension marker must go back unchanged so that the caller also suspends; only a
		// completed value is boxed.
		if (rawResult == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
			return rawResult;
		}

		return CloudPrintRepository.boxResult(rawResult);
	}
}
