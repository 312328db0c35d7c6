/*
 * A one-argument callback that ignores its argument, cancels the stored OkHttp call and returns
 * Unit.
 */
package app.camera3;

public final class CancelJobOnFailure implements kotlin.jvm.functions.Function1 {
	public final okhttp3.Call job;

	public CancelJobOnFailure(okhttp3.Call job) {
		this.job = job;
	}

	@Override
	public final Object invoke(Object t) {
		job.cancel();
		return kotlin.Unit.INSTANCE;
	}
}
