/*
 * Suspension frame for SaveTargetController.restoreSaveTarget, keeping target and one spilled
 * value across a suspension. invokeSuspend stores the resumed value, marks label with the sign bit
 * and calls restoreSaveTarget to continue.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeC extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public SaveTargetController target;
   public Object spill;

   public StoreResumeC(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.restoreSaveTarget(null, this);
   }
}
