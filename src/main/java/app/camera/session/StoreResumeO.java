package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeO extends ContinuationImpl {
   public final NikonCameraManager owner;
   public Object result;
   public int label;
   public NikonCameraManager camera;

   public StoreResumeO(NikonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit tells closeRuntime to resume at the stored label with camera kept here, not
      // to run from the top.
      this.label |= Integer.MIN_VALUE;
      NikonCameraManager manager = this.owner;
      return manager.closeRuntime(this);
   }
}
