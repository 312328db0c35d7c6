package app.camera.sony;

public final class WaitContinuation
  extends n5.c_2
{
  public long delayMillis;
  public o6.c_2 session;
  public SonyModeController stage;
  public Object result;
  public final SonyModeController owner;
  public int label;
  
  public WaitContinuation(SonyModeController paramSonyModeController, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonyModeController;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    // Re-enters resetSession with a 0L delay that is not the original argument; label's sign bit
    // marks the resume.
    return owner.resetSession(0L, this);
  }
}
