/*
 * Suspension frame for LumixCameraSession.tryEnableCard, keeping camera and a Mutex lock token
 * across a suspension. invokeSuspend saves the resumed value, sets label's sign bit and re-enters
 * tryEnableCard at the stored step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeM extends ContinuationImpl {
   public final LumixCameraSession owner;
   public Object result;
   public int label;
   public LumixCameraSession camera;
   public kotlinx.coroutines.sync.Mutex lockToken;

   public StoreResumeM(LumixCameraSession owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      LumixCameraSession session = this.owner;
      return session.tryEnableCard(this);
   }
}
