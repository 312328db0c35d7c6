/*
 * Suspension frame for the static CameraManager.flushUsbBuffers, keeping index across suspensions.
 * invokeSuspend stores the resumed value, sets the sign bit of label and re-enters flushUsbBuffers
 * so it continues at the saved step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeK extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public int index;

   public SessionResumeK(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return CameraManager.flushUsbBuffers(this.owner, 0, this);
   }
}
