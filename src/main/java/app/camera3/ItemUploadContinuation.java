/*
 * Keeps a CloudUploadTask, a Mutex, a flag and the queue manager across suspensions of
 * CloudUploadQueueManager.uploadTask, then re-enters uploadTask with this object.
 */
package app.camera3;

import app.camera.cache.CloudUploadTask;

public final class ItemUploadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public CloudUploadTask item;
	public kotlinx.coroutines.sync.Mutex channel;
	public Object result;
	public int label;
	public boolean flag;
	public CloudUploadQueueManager store;
	public Object value;
	public final CloudUploadQueueManager owner;

	public ItemUploadContinuation(CloudUploadQueueManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		// The delivered value goes into value, not result, which remains a separate slot.
		this.value = value;
		label |= Integer.MIN_VALUE;
		return owner.uploadTask(null, this);
	}
}
