package app.camera3;

public final class CancelJobOnFailure implements v5.c_2 {
	public final t6.j job;

	public CancelJobOnFailure(t6.j job) {
		this.job = job;
	}

	/**
	 * Ignores its argument and cancels the job on every call.
	 */
	@Override
	public final Object invoke(Object t) {
		job.cancel();
		return h5.p.a;
	}
}
