/*
 * Each resumption records the delivered value in result and calls resumeService again, with this
 * object as its only argument.
 */
package app.camera3;

/**
 * Keeps a service and an kotlinx.coroutines.sync.Mutex between resumptions of resumeService.
 */
public final class ChannelContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public int label;
   public SonyPhotoFetchService service;
   public kotlinx.coroutines.sync.Mutex channel;
   public Object result;
   public final SonyPhotoFetchService owner;

   public ChannelContinuation(SonyPhotoFetchService owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resumption, and the low bits of label keep the step number.
      this.label |= Integer.MIN_VALUE;
      return this.owner.resumeService(this);
   }
}
