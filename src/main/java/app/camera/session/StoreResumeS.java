/*
 * Suspension frame for LumixCameraSession.probeSlot, keeping count and index across suspensions.
 * invokeSuspend stores the resumed value in result, sets label's sign bit to mark a resume and
 * re-enters probeSlot at the saved step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeS extends ContinuationImpl {
   public final LumixCameraSession owner;
   public Object result;
   public int label;
   public int count;
   public int index;

   public StoreResumeS(LumixCameraSession owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      LumixCameraSession session = this.owner;
      return session.probeSlot(0, false, this);
   }
}
