package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeF extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public long offset;
   public SonyCameraManager camera;

   public ClientResumeF(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit tells isPtpReady it is resuming, so it continues from label with offset
      // and camera kept here.
      this.label |= Integer.MIN_VALUE;
      return this.owner.isPtpReady(this);
   }
}
