package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeI extends ContinuationImpl {
   public final LumixCameraSession owner;
   public Object result;
   public int label;
   public kotlinx.coroutines.sync.Mutex mutex;
   public LumixCameraSession camera;
   public kotlinx.coroutines.sync.Mutex lockToken;

   public StoreResumeI(LumixCameraSession owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags resumption, so closeSessionAsync picks up at label with mutex, camera and
      // lockToken held across the suspension.
      this.label |= Integer.MIN_VALUE;
      LumixCameraSession session = this.owner;
      return session.closeSessionAsync(this);
   }
}
