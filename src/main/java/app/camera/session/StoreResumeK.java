/*
 * Suspension frame for NikonCameraManager.stopWorker. camera survives the suspension, and
 * invokeSuspend records the resumed value, sets the sign bit of label and re-enters stopWorker so
 * it continues from the stored step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeK extends ContinuationImpl {
   public final NikonCameraManager owner;
   public Object result;
   public int label;
   public NikonCameraManager camera;

   public StoreResumeK(NikonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      NikonCameraManager manager = this.owner;
      return manager.stopWorker(this);
   }
}
