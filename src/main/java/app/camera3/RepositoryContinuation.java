/*
 * Keeps a Mutex, the queue manager and a DispatchUpdate across suspensions of
 * UploadQueueManager.restoreTemplate. On resumption it stores the delivered value, sets label's
 * sign bit and re-enters restoreTemplate with this object.
 */
package app.camera3;

import app.transfer2.DispatchUpdate;

public final class RepositoryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public kotlinx.coroutines.sync.Mutex channel;
   public UploadQueueManager repository;
   public DispatchUpdate device;
   public int label;
   public Object result;
   public final UploadQueueManager owner;

   /**
    * Accepts any kotlin.coroutines.Continuation, not only an kotlin.coroutines.jvm.internal.ContinuationImpl.
    */
   public RepositoryContinuation(UploadQueueManager owner, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The low bits of label still hold the step; only the sign bit changes.
      this.label |= Integer.MIN_VALUE;
      return this.owner.restoreTemplate(null, this);
   }
}
