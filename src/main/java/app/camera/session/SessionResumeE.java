/*
 * Suspension frame for CanonGetDeviceInfoAction.execute, keeping action, camera and value across a
 * suspension. invokeSuspend stores the resumed value, sets the sign bit of label to mark a resume,
 * and re-enters execute on the owner.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeE extends ContinuationImpl {
   public final CanonGetDeviceInfoAction owner;
   public Object result;
   public int label;
   public CanonGetDeviceInfoAction action;
   public CanonCameraManager camera;
   public Object value;

   public SessionResumeE(CanonGetDeviceInfoAction owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      CanonGetDeviceInfoAction action = this.owner;
      return action.execute(null, this);
   }
}
