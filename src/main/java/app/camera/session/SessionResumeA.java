/*
 * Suspension frame for SaveTargetController.queryPending. stateSession persists across the
 * suspension, and invokeSuspend stores the resumed value, sets the sign bit of label and calls
 * queryPending again to continue.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeA extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public SaveTargetController stateSession;

   public SessionResumeA(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.queryPending(this);
   }
}
