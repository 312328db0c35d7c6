package app.camera.sony;

import canon.VendorAction;

public final class ObserveContinuation
  extends n5.c_2
{
  public Object result;
  public final VendorAction owner;
  public int label;
  
  public ObserveContinuation(VendorAction paramVendorAction, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramVendorAction;
  }
  
  /**
   * Re-enters VendorAction.execute with a null channel; label's sign bit marks the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
