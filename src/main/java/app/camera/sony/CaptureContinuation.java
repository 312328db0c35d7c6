/*
 * Suspension frame for ThumbnailCache.getThumbnail. The session, stage and name fields carry its
 * locals across suspensions, and invokeSuspend re-enters getThumbnail with this frame, with
 * label's sign bit flagging the resumption.
 */
package app.camera.sony;

public final class CaptureContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlinx.coroutines.CompletableDeferred session;
  public ThumbnailCache stage;
  public String name;
  public Object result;
  public int label;
  public final ThumbnailCache owner;
  
  public CaptureContinuation(ThumbnailCache paramThumbnailCache, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramThumbnailCache;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.getThumbnail(null, null, this);
  }
}
