/*
 * Value pair holding a parsed object list and a child-directory list. Equality and hashing depend
 * on both lists in order.
 */
package app.camera.sony;

import java.util.ArrayList;
import java.util.List;

public final class SonyPtpParseResult
{
  public final ArrayList objects;
  public final List childDirectories;
  
  public SonyPtpParseResult(ArrayList paramArrayList, List paramList)
  {
    objects = paramArrayList;
    childDirectories = paramList;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    // An object always equals itself. Otherwise both lists must be equal element by element, and a
    // non-SonyPtpParseResult argument, including null, gives false.
    if (this != paramObject)
    {
      if (!(paramObject instanceof SonyPtpParseResult)) {
        return false;
      }
      SonyPtpParseResult localSonyPtpParseResult = (SonyPtpParseResult)paramObject;
      return (objects.equals(localSonyPtpParseResult.objects)) && (childDirectories.equals(localSonyPtpParseResult.childDirectories));
    }
    return true;
  }
  
  @Override
  public final int hashCode()
  {
    return objects.hashCode() * 31 + childDirectories.hashCode();
  }
  
  @Override
  public final String toString()
  {
    return "SonyPtpMtpParseResult(objects=" + objects + ", childDirectories=" + childDirectories + ")";
  }
}
