/*
 * Suspension frame for SonySessionBootstrapAction.parseExtendedInfo. It keeps name across
 * suspensions, and invokeSuspend sets label's sign bit and re-enters parseExtendedInfo with this
 * frame.
 */
package app.camera.sony;

public final class NamedStepContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public String name;
  public Object result;
  public final SonySessionBootstrapAction owner;
  public int label;
  
  public NamedStepContinuation(SonySessionBootstrapAction paramSonySessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonySessionBootstrapAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.parseExtendedInfo(null, null, this);
  }
}
