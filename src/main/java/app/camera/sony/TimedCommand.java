/*
 * Decorator that runs another Action inside a coroutine context containing a ShotTimeout. Every
 * other Action member is forwarded to the delegate unchanged, so the wrapper behaves identically
 * apart from the time limit.
 */
package app.camera.sony;

import camera.ptp.Action;
import camera.ptp.Priority;
import app.channel.CommandChannel;

public final class TimedCommand
  implements Action
{
  public final Action delegate;
  public final ShotTimeout timeout;
  
  public TimedCommand(Action paramAction, ShotTimeout paramShotTimeout)
  {
    delegate = paramAction;
    timeout = paramShotTimeout;
  }
  
  @Override
  public final Priority getPriority()
  {
    return delegate.getPriority();
  }
  
  @Override
  public final boolean isCancellable()
  {
    return delegate.isCancellable();
  }
  
  @Override
  public final String getName()
  {
    return delegate.getName();
  }
  
  @Override
  public final String getDescription()
  {
    return delegate.getDescription();
  }
  
  @Override
  public final Object execute(CommandChannel paramCommandChannel, kotlin.coroutines.Continuation paramContinuation)
  {
    // withContext adds the ShotTimeout element to the context seen by the delegate, so code inside
    // the delegate's execute can look it up by ShotTimeout.KEY.
    return kotlinx.coroutines.BuildersKt.<Object>withContext(timeout, (scope, continuation) -> delegate.execute(paramCommandChannel, continuation), paramContinuation);
  }
  
  @Override
  public final boolean isMultiStep()
  {
    return delegate.isMultiStep();
  }
  
  @Override
  public final String encode()
  {
    return delegate.encode();
  }
}
