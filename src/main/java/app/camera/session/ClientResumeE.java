/*
 * Suspension frame for SonyCameraManager.switchMode: store, usbMode, flowHolder, the two spill
 * slots and flag carry its locals across suspensions. invokeSuspend saves the resumed value, sets
 * the sign bit of label so switchMode knows it is resuming, and calls it again.
 */
package app.camera.session;

import app.camera.sony.UsbMode;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClientResumeE extends ContinuationImpl {
   public final SonyCameraManager owner;
   public Object result;
   public int label;
   public kotlinx.coroutines.Deferred store;
   public UsbMode usbMode;
   public kotlinx.coroutines.CompletableDeferred flowHolder;
   public Object spillA;
   public Object spillB;
   public boolean flag;

   public ClientResumeE(SonyCameraManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.switchMode(false, false, this);
   }
}
