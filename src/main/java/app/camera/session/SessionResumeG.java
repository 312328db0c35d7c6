package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class SessionResumeG extends ContinuationImpl {
   public final CameraManager owner;
   public Object result;
   public int label;
   public CameraManager camera;
   public long length;
   public long offset;
   public Function1 block;
   public int attempt;
   public int retries;
   public Exception error;

   public SessionResumeG(CameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so downloadPhotoWithRetry continues at label with offset, length,
      // attempt, retries and the last error kept here.
      this.label |= Integer.MIN_VALUE;
      return this.owner.downloadPhotoWithRetry(0L, 0L, this);
   }
}
