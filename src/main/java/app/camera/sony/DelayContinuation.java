package app.camera.sony;

public final class DelayContinuation
  extends n5.c_2
{
  public long delayMillis;
  public o6.c_2 session;
  public SonyModeController stage;
  public UsbMode state;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public DelayContinuation(SonyModeController paramSonyModeController, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    // The null and 0L delay passed to confirmInterrupt here are not the original arguments;
    // label's sign bit marks the resume.
    return owner.confirmInterrupt(null, 0L, this);
  }
}
