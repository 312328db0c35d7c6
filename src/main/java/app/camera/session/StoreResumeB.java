/*
 * Suspension frame for CanonCameraManager.sendOpenCommand. index and stateStore carry its state
 * across a suspension, and invokeSuspend saves the resumed value, sets label's sign bit and
 * re-enters sendOpenCommand at the stored step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeB extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public int index;
   public CanonCameraManager stateStore;

   public StoreResumeB(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      CanonCameraManager manager = this.owner;
      return manager.sendOpenCommand(0, this);
   }
}
