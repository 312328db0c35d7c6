package app.camera.sony;

public final class StopContinuation
  extends n5.c_2
{
  public o6.c_2 session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public int label;
  public final SonyModeController owner;
  
  public StopContinuation(SonyModeController paramSonyModeController, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  /**
   * Re-enters SonyModeController.confirmTransition with a null first argument; label's sign bit
   * marks the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.confirmTransition(null, this);
  }
}
