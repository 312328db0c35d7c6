/*
 * Suspension frame for SonyStorageDiscoveryAction.execute. The action is kept in stage between
 * suspensions, and invokeSuspend sets label's sign bit so that execute resumes from this frame.
 */
package app.camera.sony;

import canon.SonyStorageDiscoveryAction;

public final class GraphStepContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public SonyStorageDiscoveryAction stage;
  public Object result;
  public int label;
  public final SonyStorageDiscoveryAction owner;
  
  public GraphStepContinuation(SonyStorageDiscoveryAction paramVendorAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramVendorAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
