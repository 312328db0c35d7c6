/*
 * Suspension frame for the static CameraManager.runSessionStep. It carries only the step label,
 * and invokeSuspend saves the resumed value, sets label's sign bit and re-enters runSessionStep
 * with the owner.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeI extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;

   public SessionResumeI(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return CameraManager.runSessionStep(this.owner, this);
   }
}
