package app.camera.sony;

public final class ShotTimeout
  extends l5.a_2
{
  public static final PtpUtils KEY = new PtpUtils();
  public final long timeoutNanos;
  public final v5.a_2 readyCheck;
  public final v5.a_2 elapsedProvider;
  
  public ShotTimeout(long paramLong, v5.a_2 paramFunction0)
  {
    super(KEY);
    timeoutNanos = paramLong;
    readyCheck = paramFunction0;
    elapsedProvider = NanoTimeSource.NANO_TIME_SOURCE;
  }
  
  public final boolean isWithinWindow()
  {
    // readyCheck runs first; the window closes once the clock reaches timeoutNanos.
    return ((Boolean)readyCheck.invoke()).booleanValue() && ((Number)elapsedProvider.invoke()).longValue() < timeoutNanos;
  }
  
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
      // Rounds up to whole milliseconds: 1 ns left gives 1, 1,000,001 ns gives 2.
      l2 = (l2 + 999999L) / 1000000L;
      if (l2 < 1L) {
        return 1L;
      }
      return l2;
    }
    catch (Throwable localThrowable)
    {
      // Passes ExpiredRequestException, and anything the suppliers throw, out unchanged without a
      // throws clause.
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
