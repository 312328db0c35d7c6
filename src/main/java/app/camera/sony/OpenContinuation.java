package app.camera.sony;

public final class OpenContinuation
  extends n5.c_2
{
  public o6.c_2 session;
  public SonyModeController stage;
  public boolean flag;
  public UsbMode state;
  public Object result;
  public int label;
  public final SonyModeController owner;
  
  public OpenContinuation(SonyModeController paramSonyModeController, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  /**
   * Re-enters SonyModeController.requestTransition; the null and false passed here are not the
   * original arguments.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.requestTransition(null, false, this);
  }
}
