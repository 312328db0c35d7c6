/*
 * Keeps the suspended state of the static handleInterruptEvent for a SonyCameraManager owner. On
 * resume, invokeSuspend records the result, sets the sign bit of label and re-enters
 * handleInterruptEvent, which continues with offset and camera from this frame.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeC extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public long offset;
   public SonyCameraManager camera;

   public ClientResumeC(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return SonyCameraManager.handleInterruptEvent(this.owner, null, 0, 0L, this);
   }
}
