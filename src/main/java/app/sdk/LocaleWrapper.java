package app.sdk;

public final class LocaleWrapper
{
  public static final LocaleWrapper DEFAULT_LOCALES = new LocaleWrapper(new i0.j(i0.h.a()));
  public final i0.j locales;
  
  public LocaleWrapper(i0.j paramj)
  {
    locales = paramj;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    // equals compares locales itself, while hashCode and toString use its field a; equal wrappers
    // must still hash alike after any change.
    return ((paramObject instanceof LocaleWrapper)) && (locales.equals(((LocaleWrapper)paramObject).locales));
  }
  
  @Override
  public final int hashCode()
  {
    return locales.a.hashCode();
  }
  
  @Override
  public final String toString()
  {
    return locales.a.toString();
  }
}
