package app.camera.sony;

import androidx.appcompat.widget.p2_2;

public final class SessionContinuation
  extends n5.c_2
{
  public o6.c_2 session;
  public p2_2 stage;
  public Object payload;
  public Object result;
  public int label;
  public SessionContinuation(p2_2 paramOwner, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramOwner;
  }
  
  public final p2_2 owner;
  
  /**
   * Re-enters owner.v with a null first argument; the sign bit on label flags a resume rather than
   * a new call.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.v(null, this);
  }
}
