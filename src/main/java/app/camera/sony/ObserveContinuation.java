/*
 * Suspension frame for SonyControlAction.execute. It stores only the resumed result and the label,
 * because execute keeps no other locals here across suspension.
 */
package app.camera.sony;

import canon.SonyControlAction;

public final class ObserveContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public Object result;
  public final SonyControlAction owner;
  public int label;
  
  public ObserveContinuation(SonyControlAction paramVendorAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramVendorAction;
  }
  
  /**
   * Re-enters SonyControlAction.execute with a null channel; label's sign bit marks the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
