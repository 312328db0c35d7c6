/*
 * Suspension frame for the static PtpSupportKt.sendCommand. It keeps name across a suspension and
 * re-enters with this frame.
 */
package app.camera.sony;

public final class NameContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public String name;
  public Object result;
  public int label;
  public NameContinuation(kotlin.coroutines.Continuation paramContinuation)
  {
    super(paramContinuation);
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return PtpSupportKt.sendCommand(null, null, 0, null, this);
  }
}
