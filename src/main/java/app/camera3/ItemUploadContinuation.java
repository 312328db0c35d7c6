package app.camera3;

import app.camera.cache.CloudUploadTask;

/**
 * Keeps item, channel, flag and store across resumptions of the static uploadTask.
 */
public final class ItemUploadContinuation extends n5.c_2 {
	public CloudUploadTask item;
	public o6.c_2 channel;
	public Object result;
	public int label;
	public boolean flag;
	public CloudUploadQueueManager store;
	public Object value;
	public final CloudUploadQueueManager owner;

	public ItemUploadContinuation(CloudUploadQueueManager owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		this.value = value;
		label |= Integer.MIN_VALUE;
		// owner goes first, then null, then this.
		return CloudUploadQueueManager.uploadTask(owner, null, this);
	}
}
