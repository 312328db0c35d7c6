/*
 * Saves the manager and the step label for UploadQueueManager.awaitRestore. On resumption the
 * delivered value is stored and the sign bit of label set before awaitRestore is re-entered.
 */
package app.camera3;

public final class RepositoryCursorContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public UploadQueueManager repository;
	public Object result;
	public final UploadQueueManager owner;

	public RepositoryCursorContinuation(UploadQueueManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// awaitRestore receives nothing but this object.
		return owner.awaitRestore(this);
	}
}
