/*
 * Suspension frame for SonyModeController.resetSession. It keeps delayMillis, the mutex and the
 * controller across suspensions, and invokeSuspend sets label's sign bit and re-enters
 * resetSession with this frame.
 */
package app.camera.sony;

public final class WaitContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public long delayMillis;
  public kotlinx.coroutines.sync.Mutex session;
  public SonyModeController stage;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public WaitContinuation(SonyModeController paramSonyModeController, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.resetSession(0L, this);
  }
}
