/*
 * Suspension frame for SonySessionBootstrapAction.probeDeviceInfo. It keeps the action and the
 * CommandChannel across suspensions, and invokeSuspend sets label's sign bit and re-enters
 * probeDeviceInfo with this frame.
 */
package app.camera.sony;

import app.channel.CommandChannel;

public final class RetryContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public SonySessionBootstrapAction stage;
  public CommandChannel device;
  public Object result;
  public int label;
  public final SonySessionBootstrapAction owner;
  
  public RetryContinuation(SonySessionBootstrapAction paramSonySessionBootstrapAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonySessionBootstrapAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.probeDeviceInfo(null, this);
  }
}
