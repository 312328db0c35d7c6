/*
 * Carries a length, a start offset and seven untyped slots, such as source, sink, buffer and key,
 * through suspensions of CameraEventUseCase.loadWithTiers. On resumption it stores the delivered
 * value, sets label's sign bit and calls loadWithTiers with this object last.
 */
package app.camera3;

public final class TransferBufferContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public long length;
	public long startOffset;
	public Object result;
	public Object source;
	public Object key;
	public Object sink;
	public Object target;
	public Object buffer;
	public Object value;
	public Object name;
	public int label;
	public final CameraEventUseCase owner;

	public TransferBufferContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.loadWithTiers(0L, null, null, null, null, 0L, this);
	}
}
