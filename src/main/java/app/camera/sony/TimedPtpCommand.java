/*
 * Adapter that exposes a SonyMtpToggleModeCommand as a PtpCommand and runs it inside a ShotTimeout
 * context. Name, state and retry behaviour come from the source command.
 */
package app.camera.sony;

import app.channel.CommandChannel;
import com.example.paimalink.camera.command.PtpCommand;
import camera.ptp.Priority;

public final class TimedPtpCommand
  implements PtpCommand
{
  public final SonyMtpToggleModeCommand source;
  public final ShotTimeout timeout;
  
  public TimedPtpCommand(SonyMtpToggleModeCommand paramSonyMtpToggleModeCommand, ShotTimeout paramShotTimeout)
  {
    source = paramSonyMtpToggleModeCommand;
    timeout = paramShotTimeout;
  }
  
  @Override
  public final Object execute(CommandChannel paramCommandChannel, kotlin.coroutines.Continuation paramContinuation)
  {
    // The source runs within withContext(timeout), so ShotTimeout.KEY resolves to this timeout
    // during its execution.
    return kotlinx.coroutines.BuildersKt.<Object>withContext(timeout, (scope, continuation) -> source.execute(paramCommandChannel, continuation), paramContinuation);
  }
  
  @Override
  public String getCommandName()
  {
    return source.getCommandName();
  }
  
  @Override
  public final Priority getState()
  {
    return source.getState();
  }
  
  @Override
  public final boolean isCancellable()
  {
    // Fixed at false whatever the source command reports.
    return false;
  }
  
  @Override
  public final boolean isRetryable()
  {
    // Retry is allowed only when the source command is retryable.
    return source.isRetryable();
  }
  
  @Override
  public final boolean getRequiresSession()
  {
    // Always false, so the command is not tied to an open session regardless of the source.
    return false;
  }
}
