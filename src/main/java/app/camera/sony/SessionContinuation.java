/*
 * Suspension frame for owner.v on a p2_2. It keeps the mutex, stage and payload across
 * suspensions, and invokeSuspend sets label's sign bit and re-enters v with this frame.
 */
package app.camera.sony;

import androidx.appcompat.widget.p2_2;

public final class SessionContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlinx.coroutines.sync.Mutex session;
  public p2_2 stage;
  public Object payload;
  public Object result;
  public int label;
  public SessionContinuation(p2_2 paramOwner, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramOwner;
  }
  
  public final p2_2 owner;
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.v(null, this);
  }
}
