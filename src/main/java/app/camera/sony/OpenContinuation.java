/*
 * Suspension frame for SonyModeController.requestTransition. The mutex, controller, boolean flag
 * and UsbMode persist across suspensions, and invokeSuspend re-enters requestTransition with this
 * frame, marking label's sign bit.
 */
package app.camera.sony;

public final class OpenContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public kotlinx.coroutines.sync.Mutex session;
  public SonyModeController stage;
  public boolean flag;
  public UsbMode state;
  public Object result;
  public int label;
  public final SonyModeController owner;
  
  public OpenContinuation(SonyModeController paramSonyModeController, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.requestTransition(null, false, this);
  }
}
