/*
 * Suspension frame for NikonCameraManager.fetchThumbnail. offset and camera survive the
 * suspension, and invokeSuspend saves the resumed value, sets the sign bit of label and calls
 * fetchThumbnail again to continue.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeT extends ContinuationImpl {
   public final NikonCameraManager owner;
   public Object result;
   public int label;
   public long offset;
   public NikonCameraManager camera;

   public StoreResumeT(NikonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.fetchThumbnail(0L, this);
   }
}
