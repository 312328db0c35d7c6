/*
 * Keeps the use case, a CameraReadSession and a CacheInfo target across suspensions of
 * StorageLoadingUseCase.checkTransportState. invokeSuspend saves the delivered value, sets label's
 * sign bit and re-enters that method with this object.
 */
package app.camera3;

import app.camera.CameraReadSession;

public final class TargetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public StorageLoadingUseCase repository;
	public CameraReadSession camera;
	public CacheInfo target;
	public Object result;
	public final StorageLoadingUseCase owner;

	public TargetContinuation(StorageLoadingUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.checkTransportState(null, null, this);
	}
}
