package app.camera.sony;

import canon.VendorAction;

public final class GraphStepContinuation
  extends n5.c_2
{
  public VendorAction stage;
  public Object result;
  public int label;
  public final VendorAction owner;
  
  public GraphStepContinuation(VendorAction paramVendorAction, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramVendorAction;
  }
  
  /**
   * Re-enters owner.execute with a null channel; the sign bit set on label marks this entry as a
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
