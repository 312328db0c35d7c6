/*
 * Static catalogue of product and property codes, together with a factory that turns a product id
 * into a SonyProtocolProfile by checking which sets contain the id.
 */
package app.camera.sony;

import java.util.List;
import java.util.Set;

public abstract class SonyModelCatalog
{
  public static final Set<Integer> VENDOR_CODES = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(37435), Integer.valueOf(37436), Integer.valueOf(37437), Integer.valueOf(37438) });
  public static final List<String> MODEL_NAMES = kotlin.collections.CollectionsKt.listOf(new String[] { "ILCE-1M2", "ILCE-1", "ILCE-9M3", "ILCE-7RM5", "ILCE-7SM3", "ILCE-7M4", "ILCE-7CR", "ILCE-7CM2", "ILCE-6700", "ZV-E1", "ZV-E10M2", "ZV-1M2", "ZV-1F", "ILCE-FX2", "ILCE-FX3A", "ILCE-FX3", "ILCE-FX30", "ILX-LR1", "ILCE-7M5" });
  public static final Set KNOWN_PRODUCT_IDS;
  public static final Set MODE_300_PRODUCT_IDS;
  public static final Set NO_PREVIEW_PRODUCT_IDS;
  public static final Set PROPERTY_CODES;
  
  static
  {
    KNOWN_PRODUCT_IDS = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(3495), Integer.valueOf(3124), Integer.valueOf(3596), Integer.valueOf(2382), Integer.valueOf(3724), Integer.valueOf(3123), Integer.valueOf(3720), Integer.valueOf(3139), Integer.valueOf(3352), Integer.valueOf(3356), Integer.valueOf(3487), Integer.valueOf(2667), Integer.valueOf(3704), Integer.valueOf(3700), Integer.valueOf(3242), Integer.valueOf(2380), Integer.valueOf(3926) });
    MODE_300_PRODUCT_IDS = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(3495), Integer.valueOf(3596) });
    NO_PREVIEW_PRODUCT_IDS = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(1990), Integer.valueOf(2382), Integer.valueOf(2380), Integer.valueOf(2381), Integer.valueOf(1955), Integer.valueOf(1847) });
    PROPERTY_CODES = kotlin.collections.SetsKt.setOf(new Integer[] { Integer.valueOf(20487), Integer.valueOf(20496), Integer.valueOf(53773), Integer.valueOf(53790), Integer.valueOf(53760), Integer.valueOf(53801), Integer.valueOf(53798), Integer.valueOf(53796) });
  }
  
  /**
   * Each flag comes from set membership, and preview is the inverse of NO_PREVIEW_PRODUCT_IDS. For
   * example, 3495 gives known=true, mode300=true, preview=true, and 2382 gives known=true,
   * mode300=false, preview=false. An id in none of the sets gives known=false, mode300=false,
   * preview=true, so preview defaults to supported.
   */
  public static SonyProtocolProfile profileFor(int paramInt)
  {
    return new SonyProtocolProfile(paramInt, KNOWN_PRODUCT_IDS.contains(Integer.valueOf(paramInt)), MODE_300_PRODUCT_IDS.contains(Integer.valueOf(paramInt)), true ^ NO_PREVIEW_PRODUCT_IDS.contains(Integer.valueOf(paramInt)));
  }
}
