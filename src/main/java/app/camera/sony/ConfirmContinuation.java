package app.camera.sony;

public final class ConfirmContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public boolean flag;
  public int index;
  public Object result;
  public int label;
  public ConfirmContinuation(kotlin.coroutines.Continuation paramContinuation)
  {
    super(paramContinuation);
  }
  
  /**
   * Resumes PtpSupport.sendRequest; the null, 0 and false passed here are not the original
   * arguments.
   */
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return PtpSupportKt.sendRequest(null, 0, null, false, this);
  }
}
