/*
 * Keeps a PhotoInfo and a CanonOriginalSource across suspensions of
 * CameraEventUseCase.verifyCacheHandle. invokeSuspend records the delivered value, sets label's
 * sign bit and calls verifyCacheHandle again with this object.
 */
package app.camera3;

import app.camera.PhotoInfo;
import app.camera.cache.CanonOriginalSource;

public final class ProbeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public PhotoInfo camera;
	public CanonOriginalSource response;
	public int label;
	public Object result;
	public final CameraEventUseCase owner;

	public ProbeContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.verifyCacheHandle(null, null, this);
	}
}
