package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeR extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public long offset;
   public CanonCameraManager other;
   public CanonCameraManager camera;

   public StoreResumeR(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so getObjectInfo continues at label with offset, other and
      // camera kept here.
      this.label |= Integer.MIN_VALUE;
      return this.owner.getObjectInfo(null, 0L, this);
   }
}
