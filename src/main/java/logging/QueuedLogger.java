/*
 * Logger that turns each logging call into a LogEntry appended to queue instead of producing
 * output. Every entry carries the shared source logger and an argument array. Message strings are
 * not stored, calls that pass only a message record a null argument array, and a trailing
 * Throwable is never kept among the arguments. The name, source and queue fields must be assigned
 * before any logging call, because record reads source and adds to queue.
 */
package logging;

import org.slf4j.helpers.SubstituteLogger;

import java.util.Queue;

import javax.net.ssl.SSLException;

public final class QueuedLogger
  implements g7.b_2
{
  public String name;
  public SubstituteLogger source;
  public Queue queue;
  
  @Override
  public final void a(Object paramObject, String paramString)
  {
    record(new Object[] { paramObject });
  }
  
  @Override
  public final boolean b()
  {
    // Always true, as are d and h.
    return true;
  }
  
  @Override
  public final void c(String paramString, Object paramObject1, Object paramObject2)
  {
    // Delegates to recordPair, which drops the second argument when it is a Throwable.
    recordPair(paramObject1, paramObject2);
  }
  
  @Override
  public final boolean d()
  {
    return true;
  }
  
  @Override
  public final void e(String paramString)
  {
    // Only a message is supplied, so the entry records a null argument array.
    record(null);
  }
  
  @Override
  public final void f(String paramString, Throwable paramThrowable)
  {
    record(null);
  }
  
  @Override
  public final void g(Object paramObject, String paramString)
  {
    record(new Object[] { paramObject });
  }
  
  @Override
  public final String getName()
  {
    return name;
  }
  
  @Override
  public final boolean h()
  {
    return true;
  }
  
  @Override
  public final void i(Object paramObject, String paramString)
  {
    record(new Object[] { paramObject });
  }
  
  @Override
  public final void j(String paramString, Object paramObject1, Object paramObject2)
  {
    recordPair(paramObject1, paramObject2);
  }
  
  @Override
  public final void k(String paramString)
  {
    record(null);
  }
  
  @Override
  public final void l(String paramString, Object... paramVarArgs)
  {
    // Detects a trailing Throwable in the variable arguments.
    Throwable localThrowable = null;
    if ((paramVarArgs.length != 0) && ((paramVarArgs[(paramVarArgs.length - 1)] instanceof Throwable))) {
      localThrowable = (Throwable)paramVarArgs[(paramVarArgs.length - 1)];
    }
    if (localThrowable != null)
    {
      if (paramVarArgs.length == 0) {
        throw new IllegalStateException("non-sensical empty or null argument array");
      }
      // Drop the trailing throwable from the recorded arguments.
      Object[] arrayOfObject = new Object[paramVarArgs.length - 1];
      if (paramVarArgs.length - 1 > 0) {
        System.arraycopy(paramVarArgs, 0, arrayOfObject, 0, arrayOfObject.length);
      }
      record(arrayOfObject);
      return;
    }
    // With no trailing Throwable the caller's array is stored as is.
    record(paramVarArgs);
  }
  
  @Override
  public final void m(String paramString, Throwable paramThrowable)
  {
    record(null);
  }
  
  @Override
  public final void n(String paramString, Throwable paramThrowable)
  {
    record(null);
  }
  
  @Override
  public final void o(String paramString, Throwable paramThrowable)
  {
    record(null);
  }
  
  @Override
  public final void p(Object paramObject, String paramString)
  {
    record(new Object[] { paramObject });
  }
  
  @Override
  public final void q(String paramString, Throwable paramThrowable)
  {
    record(null);
  }
  
  @Override
  public final void r(String paramString)
  {
    record(null);
  }
  
  @Override
  public final void s(String paramString)
  {
    record(null);
  }
  
  @Override
  public final void t(String paramString)
  {
    record(null);
  }
  
  @Override
  public final void u(Object paramObject, String paramString)
  {
    record(new Object[] { paramObject });
  }
  
  @Override
  public final void v(Object paramObject, SSLException paramSSLException)
  {
    recordPair(paramObject, paramSSLException);
  }
  
  @Override
  public final void w(Object paramObject1, Object paramObject2)
  {
    recordPair(paramObject1, paramObject2);
  }
  
  /**
   * Creates a LogEntry holding source and the given array, which may be null, and appends it to
   * queue. Entries therefore reach the queue in call order.
   */
  public final void record(Object[] paramArrayOfObject)
  {
    LogEntry localLogEntry = new LogEntry();
    System.currentTimeMillis();
    localLogEntry.source = source;
    Thread.currentThread().getName();
    localLogEntry.args = paramArrayOfObject;
    queue.add(localLogEntry);
  }
  
  public final void recordPair(Object paramObject1, Object paramObject2)
  {
    // A Throwable in the second position is left out, so only the first argument is recorded. For
    // example, recordPair("a", ex) records ["a"], while recordPair("a", "b") records ["a", "b"].
    if ((paramObject2 instanceof Throwable))
    {
      record(new Object[] { paramObject1 });
      return;
    }
    record(new Object[] { paramObject1, paramObject2 });
  }
}
