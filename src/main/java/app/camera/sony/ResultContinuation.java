package app.camera.sony;

import app.camera.nikon.MediaAction;

public final class ResultContinuation
  extends n5.c_2
{
  public MediaAction stage;
  public Object result;
  public int label;
  public final MediaAction owner;
  
  public ResultContinuation(MediaAction paramMediaAction, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramMediaAction;
  }
  
  /**
   * Re-enters the nikon MediaAction.execute with a null channel; label's sign bit marks the
   * resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
