/*
 * Suspension frame for CanonCameraManager.closeSessionAsync. camera survives the suspension, and
 * invokeSuspend records the resumed value, sets the sign bit of label so the call counts as a
 * resume, and re-enters closeSessionAsync.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeD extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public CanonCameraManager camera;

   public StoreResumeD(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      CanonCameraManager manager = this.owner;
      return manager.closeSessionAsync(this);
   }
}
