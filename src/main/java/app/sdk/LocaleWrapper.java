/*
 * Value wrapper around an android LocaleList that delegates equality, hashing and text to that
 * list.
 */
package app.sdk;

public final class LocaleWrapper
{
  /**
   * Wraps an empty LocaleList.
   */
  public static final LocaleWrapper DEFAULT_LOCALES = new LocaleWrapper(new android.os.LocaleList());
  public final android.os.LocaleList locales;
  
  public LocaleWrapper(android.os.LocaleList paramj)
  {
    locales = paramj;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    // A non-LocaleWrapper argument, including null, gives false. Otherwise the result is the
    // wrapped lists' equality.
    return ((paramObject instanceof LocaleWrapper)) && (locales.equals(((LocaleWrapper)paramObject).locales));
  }
  
  @Override
  public final int hashCode()
  {
    return locales.hashCode();
  }
  
  @Override
  public final String toString()
  {
    return locales.toString();
  }
}
