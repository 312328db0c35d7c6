/*
 * Static helpers that read a Configuration's LocaleList or replace it with the list held by a
 * LocaleWrapper.
 */
package app.sdk;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleConfigs
{
  public static LocaleList getLocales(Configuration paramConfiguration)
  {
    return paramConfiguration.getLocales();
  }
  
  public static void setLocales(Configuration paramConfiguration, LocaleWrapper paramLocaleWrapper)
  {
    paramConfiguration.setLocales(paramLocaleWrapper.locales);
  }
}
