/*
 * Suspension frame for NikonCameraManager.closeRuntime, keeping camera across a suspension.
 * invokeSuspend records the resumed value, sets label's sign bit so closeRuntime treats the call
 * as a resume, and re-enters it.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeU extends ContinuationImpl {
   public final NikonCameraManager owner;
   public Object result;
   public int label;
   public NikonCameraManager camera;

   public StoreResumeU(NikonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      NikonCameraManager manager = this.owner;
      return manager.closeRuntime(this);
   }
}
