package app.camera.sony;

import app.channel.CommandChannel;
import com.example.paimalink.camera.command.PtpCommand;
import camera.ptp.Priority;

/**
 * Runs a SonyMtpToggleModeCommand under a ShotTimeout. Unlike TimedCommand, it fixes some flags
 * rather than forwarding them.
 */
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
    return kotlinx.coroutines.TimeoutKt.withTimeout(timeout, new androidx.lifecycle.o0_2(this, paramCommandChannel, null, 12), paramContinuation);
  }
  
  @Override
  public String getCommandName()
  {
    return source.getCommandName();
  }
  
  @Override
  public final Priority getState()
  {
    return source.operation;
  }
  
  @Override
  public final boolean isCancellable()
  {
    // Always false, whatever the source command reports.
    return false;
  }
  
  @Override
  public final boolean isRetryable()
  {
    // Retry is allowed only when the source has dataPhaseEnabled set.
    return source.dataPhaseEnabled;
  }
  
  @Override
  public final boolean requiresSession()
  {
    return false;
  }
}
