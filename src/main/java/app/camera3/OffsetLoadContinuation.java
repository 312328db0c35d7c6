/*
 * Keeps the loading use case and a CameraReadSession across suspensions of the static
 * StorageLoadingUseCase.loadCachedThumbnail. On resumption it passes the owner, a zero long and
 * this object back to that method.
 */
package app.camera3;

import app.camera.CameraReadSession;

public final class OffsetLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public StorageLoadingUseCase repository;
	public CameraReadSession camera;
	public Object result;
	public final StorageLoadingUseCase owner;

	public OffsetLoadContinuation(StorageLoadingUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return StorageLoadingUseCase.loadCachedThumbnail(
				owner, 0L, this);
	}
}
