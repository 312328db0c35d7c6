package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeA extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public int index;
   public long offset;
   public SonyCameraManager camera;

   public ClientResumeA(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit signals resumption, so loadObjectInfo reads index and offset from this frame
      // and continues at label.
      this.label |= Integer.MIN_VALUE;
      return this.owner.loadObjectInfo(0, 0L, this);
   }
}
