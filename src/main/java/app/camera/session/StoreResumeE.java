/*
 * Suspension frame for LumixCameraSession.launchTask, keeping a Job reference across a suspension.
 * invokeSuspend stores the resumed value, sets label's sign bit and calls launchTask again so it
 * continues at the saved step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeE extends ContinuationImpl {
   public final LumixCameraSession owner;
   public Object result;
   public int label;
   public kotlinx.coroutines.Job ref;

   public StoreResumeE(LumixCameraSession owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      LumixCameraSession session = this.owner;
      return session.launchTask(null, null, this);
   }
}
