/*
 * Suspension frame for SonyModeController.beginTransition. It holds the mutex, controller and
 * UsbMode across suspensions, and invokeSuspend re-enters beginTransition with this frame after
 * setting label's sign bit to mark the resumption.
 */
package app.camera.sony;

public final class CloseContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlinx.coroutines.sync.Mutex session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public CloseContinuation(SonyModeController paramSonyModeController, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.beginTransition(null, this);
  }
}
