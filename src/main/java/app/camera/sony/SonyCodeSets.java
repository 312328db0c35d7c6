/*
 * Fixed sets of integer codes grouped for membership tests. CONNECT_MODE is the union of both
 * CONNECT_MODE groups plus two more codes.
 */
package app.camera.sony;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SonyCodeSets
{
  public static final Set<Integer> S_MODE_DOWNLOAD = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(4100), Integer.valueOf(4103), Integer.valueOf(4104), Integer.valueOf(4105) });
  public static final Set<Integer> CONNECT_MODE_A = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(3075), Integer.valueOf(3494) });
  public static final Set<Integer> CONNECT_MODE_B = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(3124), Integer.valueOf(3495) });
  /**
   * Kotlin's Set plus returns a LinkedHashSet, which makes the cast hold and keeps insertion
   * order: 3075, 3494, 3124, 3495, 3370, 3371.
   */
  public static final LinkedHashSet CONNECT_MODE = (LinkedHashSet) kotlin.collections.SetsKt.plus(kotlin.collections.SetsKt.plus(CONNECT_MODE_A, CONNECT_MODE_B), kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(3370), Integer.valueOf(3371) }));
}
