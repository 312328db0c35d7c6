package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeJ extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public int count;
   public CameraManager camera;

   public SessionResumeJ(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, fetchDeviceInfoWithRetry resumes at label with count and camera taken from
      // this frame.
      this.label |= Integer.MIN_VALUE;
      return this.owner.fetchDeviceInfoWithRetry(this);
   }
}
