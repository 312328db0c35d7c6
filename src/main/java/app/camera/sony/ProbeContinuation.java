/*
 * Suspension frame whose invokeSuspend re-enters owner.b with this frame, after setting label's
 * sign bit. stage holds a p2_2 reference between suspensions.
 */
package app.camera.sony;

import androidx.appcompat.widget.p2_2;

public final class ProbeContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public p2_2 stage;
  public Object result;
  public int label;
  public final p2_2 owner;
  
  public ProbeContinuation(p2_2 paramOwner, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramOwner;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.b(this);
  }
}
