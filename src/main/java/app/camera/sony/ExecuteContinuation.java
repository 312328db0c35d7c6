/*
 * Suspension frame for SessionRetryAction.execute. It holds the action, the command channel and
 * the PtpTransactionSpec across suspensions, and invokeSuspend marks label's sign bit and
 * re-enters execute with this frame.
 */
package app.camera.sony;

import app.channel.CommandChannel;
import camera.ptp.PtpTransactionSpec;

public final class ExecuteContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public SessionRetryAction stage;
  public CommandChannel device;
  public PtpTransactionSpec session;
  public Object result;
  public int label;
  public final SessionRetryAction owner;
  
  public ExecuteContinuation(SessionRetryAction paramSessionRetryAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramSessionRetryAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
