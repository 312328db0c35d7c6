/*
 * Suspension frame for PollAction.execute. It keeps the CommandChannel between suspensions, and
 * invokeSuspend sets label's sign bit and re-enters execute with this frame.
 */
package app.camera.sony;

import app.channel.CommandChannel;

public final class PollContinuation
  extends kotlin.coroutines.jvm.internal.ContinuationImpl
{
  public CommandChannel device;
  public Object result;
  public int label;
  public final PollAction owner;
  
  public PollContinuation(PollAction paramPollAction, kotlin.coroutines.jvm.internal.ContinuationImpl paramContinuation)
  {
    super(paramContinuation);
    owner = paramPollAction;
  }
  
  @Override
  public final Object invokeSuspend(Object paramObject)
  {
    result = paramObject;
    label |= 0x80000000;
    return owner.execute(null, this);
  }
}
