package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeC extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public CameraManager camera;

   public SessionResumeC(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, closeSessionAsync treats this call as a resume and continues from the
      // stored label.
      this.label |= Integer.MIN_VALUE;
      return this.owner.closeSessionAsync(this);
   }
}
