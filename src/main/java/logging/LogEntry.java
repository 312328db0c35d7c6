package logging;

import app.helpers.d_2;

/**
 * One recorded logger call: its source and argument array, which may be null or empty.
 */
public final class LogEntry
{
  public d_2 source;
  public Object[] args;
}
