/*
 * Suspension frame for SaveTargetController.applySaveTarget, holding two ObjectInfo values,
 * controller and target across suspensions. invokeSuspend stores the resumed value, flags label
 * with the sign bit and re-enters applySaveTarget to continue.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeN extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public ObjectInfo info;
   public SaveTargetController controller;
   public ObjectInfo info2;
   public SaveTargetController target;

   public StoreResumeN(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.applySaveTarget(null, this);
   }
}
