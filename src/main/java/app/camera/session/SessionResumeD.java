package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeD extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public CameraManager camera;

   public SessionResumeD(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags a resume, so closeRuntime continues from label for the stored
      // owner.
      this.label |= Integer.MIN_VALUE;
      return this.owner.closeRuntime(this);
   }
}
