/*
 * Suspension frame for SaveTargetController.requestWithRetry, holding flag, a callback, index,
 * count and a sizes array across suspensions. invokeSuspend stores the resumed value, sets label's
 * sign bit so the call is taken as a resume, and re-enters requestWithRetry.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class StoreResumeJ extends ContinuationImpl {
   public final SaveTargetController owner;
   public Object result;
   public int label;
   public boolean flag;
   public Function1 callback;
   public int index;
   public int count;
   public long[] sizes;

   public StoreResumeJ(SaveTargetController owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.requestWithRetry(false, null, this);
   }
}
