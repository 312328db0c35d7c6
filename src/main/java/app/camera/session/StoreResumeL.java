/*
 * Suspension frame for CanonCameraManager.bootstrapSession, carrying camera, an EventParseResult
 * and a CanonSessionBootstrapResult across suspensions. invokeSuspend stores the resumed value,
 * sets the sign bit of label to mark a resume, and re-enters bootstrapSession at the saved step.
 */
package app.camera.session;

import canon.CanonSessionBootstrapResult;
import canon.EventParseResult;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StoreResumeL extends ContinuationImpl {
   public final CanonCameraManager owner;
   public Object result;
   public int label;
   public CanonCameraManager camera;
   public EventParseResult events;
   public CanonSessionBootstrapResult bootstrap;

   public StoreResumeL(CanonCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      CanonCameraManager manager = this.owner;
      return manager.bootstrapSession(this);
   }
}
