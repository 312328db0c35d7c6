package app.camera.session;

import app.channel.EventChannel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionResumeH extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public EventChannel channel;

   public SessionResumeH(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags resumption, so fetchThumbnail continues at label with channel kept
      // across the suspension.
      this.label |= Integer.MIN_VALUE;
      CameraManager manager = this.owner;
      return manager.fetchThumbnail(0L, this);
   }
}
