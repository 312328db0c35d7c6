/*
 * Keeps the state of SonyPhotoFetchService.waitForPhoto across suspensions: the service, a
 * SonyCameraManager, a BufferStatus, the count and index counters, and the timing values lastSeen,
 * deadline, startTime and elapsed. invokeSuspend stores the delivered value, sets label's sign bit
 * and re-enters waitForPhoto with this object.
 */
package app.camera3;

import app.camera.session.SonyCameraManager;
import app.camera.sony.BufferStatus;

public final class TransferContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public SonyPhotoFetchService service;
	public SonyCameraManager request;
	public BufferStatus connection;
	public long lastSeen;
	public long deadline;
	public long startTime;
	public long elapsed;
	public int count;
	public int index;
	public int label;
	public Object result;
	public final SonyPhotoFetchService owner;

	public TransferContinuation(SonyPhotoFetchService owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.waitForPhoto(null, 0, false, this);
	}
}
