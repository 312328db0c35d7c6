package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeP extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public CanonCameraManager other;
   public CanonCameraManager camera;

   public StoreResumeP(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so getObjectHandles continues from label with other and
      // camera held in this frame.
      this.label |= Integer.MIN_VALUE;
      return this.owner.getObjectHandles(null, 0, this);
   }
}
