/*
 * Suspension frame for SaveTargetController.readSaveTarget. target persists across the suspension,
 * and invokeSuspend saves the resumed value, sets label's sign bit and re-enters readSaveTarget at
 * the saved step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeF extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public SaveTargetController target;

   public StoreResumeF(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.readSaveTarget(this);
   }
}
