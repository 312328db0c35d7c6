/*
 * Keeps the intermediate values of CameraEventUseCase.cachePhoto while it is suspended: five
 * untyped slots, a timestamp, a session and a serializable payload. When resumed, it stores the
 * delivered value, sets label's sign bit and calls cachePhoto again with this object.
 */
package app.camera3;

import java.io.Serializable;

public final class ExportContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public Object stateA;
	public Object stateB;
	public Object stateC;
	public Object stateD;
	public Object stateE;
	public long timestamp;
	public Object result;
	public CameraEventUseCase session;
	public Serializable payload;
	public int label;
	public final CameraEventUseCase owner;

	public ExportContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.cachePhoto(null, null, null, null, null, this);
	}
}
