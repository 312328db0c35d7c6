/*
 * Keeps an offset, a data value and a CanonOriginalSource across suspensions of the static
 * CameraEventUseCase.isStillValid, so no owner is stored. invokeSuspend re-enters isStillValid
 * with this object.
 */
package app.camera3;

import app.camera.cache.CanonOriginalSource;

public final class FileContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public long offset;
	public Object data;
	public CanonOriginalSource file;
	public int label;
	public Object result;

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= java.lang.Integer.MIN_VALUE;
		return CameraEventUseCase.isStillValid(null, null, 0L,
				this);
	}

	public FileContinuation(kotlin.coroutines.Continuation continuation) {
		super(continuation);
	}
}
