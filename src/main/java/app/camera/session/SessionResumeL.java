/*
 * Suspension frame owned by a PtpCamera that resumes fetchDeviceInfoWithRetry, keeping count,
 * attempt and camera across suspensions.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeL extends ContinuationImpl {
   public final PtpCamera owner;
   public Object result;
   public int label;
   public int count;
   public int attempt;
   public CameraManager camera;

   public SessionResumeL(PtpCamera owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // This widening compiles because PtpCamera is a CameraManager, so the inherited
      // fetchDeviceInfoWithRetry is the method resumed.
      CameraManager manager = this.owner;
      return manager.fetchDeviceInfoWithRetry(this);
   }
}
