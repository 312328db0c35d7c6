/*
 * Suspension frame for ObjectInfoAction.execute. stage keeps the action across a suspension, and
 * invokeSuspend sets label's sign bit and re-enters execute with this frame.
 */
package app.camera.sony;

public final class ReceiveContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public ObjectInfoAction stage;
  public Object result;
  public int label;
  public final ObjectInfoAction owner;
  
  public ReceiveContinuation(ObjectInfoAction paramObjectInfoAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramObjectInfoAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
