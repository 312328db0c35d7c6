package app.camera3;

/**
 * Keeps a service and an o6.c_2 between resumptions of resumeService.
 */
public final class ChannelContinuation extends n5.c_2 {
   public int label;
   public SonyPhotoFetchService service;
   public o6.c_2 channel;
   public Object result;
   public final SonyPhotoFetchService owner;

   public ChannelContinuation(SonyPhotoFetchService owner, n5.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // resumeService takes only this object.
      return this.owner.resumeService(this);
   }
}
