/*
 * Carries the suspended state of remoteCapture for a SonyCameraManager. store holds a
 * CompletableDeferred across the suspension, and invokeSuspend saves the resumed value, flags
 * label with the sign bit and re-enters remoteCapture.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeD extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public kotlinx.coroutines.CompletableDeferred store;

   public ClientResumeD(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return SonyCameraManager.remoteCapture(this.owner, this);
   }
}
