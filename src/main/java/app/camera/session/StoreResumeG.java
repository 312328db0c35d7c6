/*
 * Suspension frame for SaveTargetController.restoreIfNeeded, holding flag, controller, an
 * ObjectInfo and target across suspensions. invokeSuspend stores the resumed value in result,
 * flags label with the sign bit and re-enters restoreIfNeeded to continue.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeG extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public boolean flag;
   public SaveTargetController controller;
   public ObjectInfo info;
   public SaveTargetController target;

   public StoreResumeG(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.restoreIfNeeded(false, this);
   }
}
