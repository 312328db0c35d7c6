package app.camera3;

/**
 * Holds label and result for re-entering PhotoUploadManager.uploadPhoto.
 */
public final class HandleContinuation extends n5.c_2 {
	public int label;
	public Object result;
	public final PhotoUploadManager owner;

	public HandleContinuation(PhotoUploadManager owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// Sets the sign bit and leaves the lower label bits unchanged.
		label |= Integer.MIN_VALUE;
		return owner.uploadPhoto(null, null, null, null, 0, null, this);
	}
}
