package app.camera.sony;

public final class CloseContinuation
  extends n5.c_2
{
  public o6.c_2 session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public CloseContinuation(SonyModeController paramSonyModeController, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    // Re-enters SonyModeController.beginTransition with a null first argument; label's sign bit
    // marks the resume.
    return owner.beginTransition(null, this);
  }
}
