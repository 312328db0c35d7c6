/*
 * Suspension frame for CanonCameraManager.onRecoveryNeeded, keeping a CommandChannel2 across the
 * suspension. invokeSuspend saves the resumed value, sets the sign bit of label to mark a resume
 * and calls onRecoveryNeeded again.
 */
package app.camera.session;

import app.channel.CommandChannel2;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeH extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public CommandChannel2 channel;

   public StoreResumeH(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      CanonCameraManager manager = this.owner;
      return manager.onRecoveryNeeded(this);
   }
}
