/*
 * Suspension frame for SonyModeController.confirmInterrupt. delayMillis, the mutex, the controller
 * and the UsbMode survive suspensions here, and invokeSuspend sets label's sign bit and re-enters
 * confirmInterrupt with this frame.
 */
package app.camera.sony;

public final class DelayContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public long delayMillis;
  public kotlinx.coroutines.sync.Mutex session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public DelayContinuation(SonyModeController paramSonyModeController, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.confirmInterrupt(null, 0L, this);
  }
}
