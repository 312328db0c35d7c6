/*
 * Suspension frame for NikonCameraManager.downloadPhotoWithRetry, keeping offset and camera across
 * a suspension. invokeSuspend records the resumed value, sets the sign bit of label and re-enters
 * downloadPhotoWithRetry at the saved step.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeQ extends ContinuationImpl {
   public final NikonCameraManager owner;
   public Object result;
   public int label;
   public long offset;
   public NikonCameraManager camera;

   public StoreResumeQ(NikonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.downloadPhotoWithRetry(0L, 0L, this);
   }
}
