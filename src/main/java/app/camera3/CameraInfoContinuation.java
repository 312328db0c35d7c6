/*
 * Holds the state of CameraEventUseCase.enqueueUpload while it is suspended: a session and the
 * camera's name, model, ip, firmware and serial strings. On resumption it re-enters enqueueUpload
 * with this object.
 */
package app.camera3;

import app.camera.session.LumixCameraSession;

public final class CameraInfoContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
	public int index;
	public int label;
	public Object result;
	public LumixCameraSession settings;
	public String name;
	public String model;
	public String ip;
	public String firmware;
	public String serial;
	public final CameraEventUseCase owner;

	public CameraInfoContinuation(CameraEventUseCase owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// Setting the sign bit marks this object as a resumption, and the step number stays in the
		// low bits.
		label |= Integer.MIN_VALUE;
		return owner.enqueueUpload(null, this);
	}
}
