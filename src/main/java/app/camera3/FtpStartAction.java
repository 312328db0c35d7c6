package app.camera3;

/**
 * Keeps queue and mutex between resumptions of the static CloudUploadQueueManager.restoreQueue.
 */
public final class FtpStartAction extends n5.c_2 {
	public CloudUploadQueueManager queue;
	public o6.c_2 mutex;
	public int label;
	public Object result;
	public final CloudUploadQueueManager owner;

	public FtpStartAction(CloudUploadQueueManager owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// owner is passed explicitly to the static method.
		return CloudUploadQueueManager.restoreQueue(owner, this);
	}
}
