package app.camera.sony;

public final class SendContinuation
  extends n5.c_2
{
  public SonySessionBootstrapAction stage;
  public Object payload;
  public String name;
  public SonySessionBootstrapAction next;
  public Object result;
  public int label;
  public final SonySessionBootstrapAction owner;
  
  public SendContinuation(SonySessionBootstrapAction paramSonySessionBootstrapAction, n5.c_2 paramContinuation)
  {
    super(paramContinuation);
    owner = paramSonySessionBootstrapAction;
  }
  
  /**
   * Re-enters SonySessionBootstrapAction.bootstrapDevice with a null first argument; label's sign
   * bit marks the resume.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.bootstrapDevice(null, this);
  }
}
