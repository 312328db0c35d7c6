/*
 * Resumes CloudUploadQueueManager.restoreQueue and keeps the queue and a Mutex between
 * suspensions. invokeSuspend stores the delivered value, sets label's sign bit and re-enters
 * restoreQueue with this object.
 */
package app.camera3;

public final class FtpStartAction extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public CloudUploadQueueManager queue;
	public kotlinx.coroutines.sync.Mutex mutex;
	public int label;
	public Object result;
	public final CloudUploadQueueManager owner;

	public FtpStartAction(CloudUploadQueueManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.restoreQueue(this);
	}
}
