package app.camera.sony;

public final class NameContinuation
  extends n5.c_2
{
  public String name;
  public Object result;
  public int label;
  public NameContinuation(l5.e paramContinuation)
  {
    super(paramContinuation);
  }
  
  /**
   * Resumes the static PtpSupport.sendCommand with null and zero arguments; label's sign bit marks
   * the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return PtpSupport.sendCommand(null, null, 0, null, this);
  }
}
