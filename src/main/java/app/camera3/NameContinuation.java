package app.camera3;

/**
 * Keeps a name across resumptions of enqueueReusedData.
 */
public final class NameContinuation extends n5.c_2 {
	public int label;
	public Object result;
	public String name;
	public final CameraEventUseCase owner;

	public NameContinuation(CameraEventUseCase owner, n5.c_2 continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		// The four leading arguments are null.
		return owner.enqueueReusedData(null, null, null,
				null, this);
	}
}
