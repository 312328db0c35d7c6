/*
 * Coroutine context element that carries a time limit and a readiness check for a shot request.
 * Code running inside the context can find it through KEY and ask whether the window is still
 * open, or how many milliseconds are left before the limit.
 */
package app.camera.sony;

public final class ShotTimeout
  extends kotlin.coroutines.AbstractCoroutineContextElement
{
  /**
   * Each ShotTimeout registers under this single key, so installing one in a context replaces any
   * earlier ShotTimeout.
   */
  public static final kotlin.coroutines.CoroutineContext.Key<ShotTimeout> KEY = new kotlin.coroutines.CoroutineContext.Key<ShotTimeout>() {};
  public final long timeoutNanos;
  public final kotlin.jvm.functions.Function0<Boolean> readyCheck;
  public final kotlin.jvm.functions.Function0<Long> elapsedProvider;
  
  public ShotTimeout(long paramLong, kotlin.jvm.functions.Function0<Boolean> paramFunction0)
  {
    super(KEY);
    timeoutNanos = paramLong;
    readyCheck = paramFunction0;
    elapsedProvider = NanoTimeSource.INSTANCE;
  }
  
  public final boolean isWithinWindow()
  {
    // True only when readyCheck passes and the provider's value is still below timeoutNanos. At
    // equality the window counts as closed.
    return ((Boolean)readyCheck.invoke()).booleanValue() && ((Number)elapsedProvider.invoke()).longValue() < timeoutNanos;
  }
  
  /**
   * Rounds the remaining nanoseconds up to whole milliseconds. For example, a remaining 1,500,000
   * ns becomes (1,500,000 + 999,999) / 1,000,000 = 2 ms. It throws ExpiredRequestException if
   * readyCheck fails or nothing remains.
   */
  public final long remainingDelayMs()
  {
    try
    {
      if (!((Boolean)readyCheck.invoke()).booleanValue()) {
        throw new ExpiredRequestException();
      }
      long l1 = ((Number)elapsedProvider.invoke()).longValue();
      long l2 = timeoutNanos - l1;
      if (l2 <= 0L) {
        throw new ExpiredRequestException();
      }
      l2 = (l2 + 999999L) / 1000000L;
      // Floors the result at 1 ms so a caller never receives a zero delay.
      if (l2 < 1L) {
        return 1L;
      }
      return l2;
    }
    catch (Throwable localThrowable)
    {
      // Lets the checked ExpiredRequestException escape even though the method declares no throws
      // clause.
      throw rethrowUnchecked(localThrowable);
    }
  }
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable) throws T
  {
    throw (T)paramThrowable;
  }
}
