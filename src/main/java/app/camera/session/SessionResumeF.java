package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeF extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public Object spill;

   public SessionResumeF(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit makes runtimeSubmit resume at the saved label, with spill holding a
      // value carried across suspension.
      this.label |= Integer.MIN_VALUE;
      CameraManager manager = this.owner;
      return manager.runtimeSubmit(this);
   }
}
