/*
 * Suspension frame for MediaAction.execute. The action survives suspension in stage, and
 * invokeSuspend re-enters execute with this frame once label's sign bit marks the resumption.
 */
package app.camera.sony;

import app.camera.nikon.MediaAction;

public final class ResultContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public MediaAction stage;
  public Object result;
  public int label;
  public final MediaAction owner;
  
  public ResultContinuation(MediaAction paramMediaAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramMediaAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
