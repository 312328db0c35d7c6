/*
 * Holds only the step label and the delivered value for PhotoUploadManager.uploadPhoto. On
 * resumption it sets label's sign bit and re-enters uploadPhoto, passing this object last.
 */
package app.camera3;

public final class HandleContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public Object result;
	public final PhotoUploadManager owner;

	public HandleContinuation(PhotoUploadManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.uploadPhoto(null, null, null, null, 0, null, this);
	}
}
