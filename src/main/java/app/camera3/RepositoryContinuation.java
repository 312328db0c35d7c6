package app.camera3;

import app.transfer2.DispatchUpdate;

/**
 * Keeps channel, repository and DispatchUpdate across resumptions of restoreTemplate.
 */
public final class RepositoryContinuation extends n5.c_2 {
   public o6.a_2 channel;
   public UploadQueueManager repository;
   public DispatchUpdate device;
   public int label;
   public Object result;
   public final UploadQueueManager owner;

   /**
    * Accepts any l5.e, not only an n5.c_2.
    */
   public RepositoryContinuation(UploadQueueManager owner, l5.e continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return UploadQueueManager.restoreTemplate(this.owner, null, this);
   }
}
