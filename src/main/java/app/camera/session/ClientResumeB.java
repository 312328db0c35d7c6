/*
 * Holds the suspended state of runSequence on a SonyCameraManager. label and camera persist across
 * a suspension, and invokeSuspend stores the resumed value in result before calling runSequence
 * again.
 */
package app.camera.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeB extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public SonyCameraManager camera;

   public ClientResumeB(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.runSequence(null, null, this);
   }
}
