/*
 * Holds the logger and argument array that QueuedLogger.record queues.
 */
package logging;

import org.slf4j.helpers.SubstituteLogger;

public final class LogEntry
{
  public SubstituteLogger source;
  public Object[] args;
}
