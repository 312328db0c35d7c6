/*
 * Suspension frame for HandleStore.resolve. stateHolder survives the suspension, and invokeSuspend
 * keeps the resumed value in result, sets label's sign bit and re-enters resolve at the saved
 * step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeB extends ContinuationImpl {
   public final HandleStore owner;
   public Object result;
   public int label;
   public HandleStore stateHolder;

   public SessionResumeB(HandleStore owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.resolve(null, this);
   }
}
