/*
 * Suspension frame for SonyModeController.confirmTransition. It holds the mutex, controller and
 * UsbMode while suspended, and invokeSuspend re-enters confirmTransition with this frame, setting
 * label's sign bit first.
 */
package app.camera.sony;

public final class StopContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlinx.coroutines.sync.Mutex session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public int label;
  public final SonyModeController owner;
  
  public StopContinuation(SonyModeController paramSonyModeController, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.confirmTransition(null, this);
  }
}
