/*
 * Suspension frame for SonySessionBootstrapAction.bootstrapDevice. The stage, payload, name and
 * next fields hold its locals while it is suspended, and invokeSuspend re-enters bootstrapDevice
 * with this frame after setting label's sign bit.
 */
package app.camera.sony;

public final class SendContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public SonySessionBootstrapAction stage;
  public Object payload;
  public String name;
  public SonySessionBootstrapAction next;
  public Object result;
  public int label;
  public final SonySessionBootstrapAction owner;
  
  public SendContinuation(SonySessionBootstrapAction paramSonySessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonySessionBootstrapAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.bootstrapDevice(null, this);
  }
}
