/*
 * Resumes DeviceReportManager.retryWithRefresh and keeps the manager and a key between
 * suspensions. invokeSuspend saves the delivered value, sets label's sign bit and calls
 * retryWithRefresh with this object.
 */
package app.camera3;

public final class KeyedStoreContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int label;
	public DeviceReportManager store;
	public Object key;
	public Object result;
	public final DeviceReportManager owner;

	public KeyedStoreContinuation(DeviceReportManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		label |= Integer.MIN_VALUE;
		return owner.retryWithRefresh(null, this);
	}
}
