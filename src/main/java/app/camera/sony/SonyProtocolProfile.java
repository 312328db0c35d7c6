/*
 * Immutable value describing one product id and three capability flags, usually built by
 * SonyModelCatalog.profileFor. Equality and hashing cover all four fields.
 */
package app.camera.sony;

public final class SonyProtocolProfile
{
  public final int productId;
  public final boolean knownProduct;
  public final boolean hasMode300;
  public final boolean previewSupported;
  
  public SonyProtocolProfile(int paramInt, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    productId = paramInt;
    knownProduct = paramBoolean1;
    hasMode300 = paramBoolean2;
    previewSupported = paramBoolean3;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (!(paramObject instanceof SonyProtocolProfile)) {
      return false;
    }
    SonyProtocolProfile localSonyProtocolProfile = (SonyProtocolProfile)paramObject;
    return (productId == localSonyProtocolProfile.productId) && (knownProduct == localSonyProtocolProfile.knownProduct) && (hasMode300 == localSonyProtocolProfile.hasMode300) && (previewSupported == localSonyProtocolProfile.previewSupported);
  }
  
  @Override
  public final int hashCode()
  {
    // Standard 31-multiplier chain over the four fields, using Boolean.hashCode values of 1231 for
    // true and 1237 for false. For example, id 0 with all flags false gives
    // ((0*31+1237)*31+1237)*31+1237 = 1,228,341.
    int i = ((Integer.hashCode(productId) * 31 + Boolean.hashCode(knownProduct)) * 31 + Boolean.hashCode(hasMode300)) * 31;
    return Boolean.hashCode(previewSupported) + i;
  }
  
  @Override
  public final String toString()
  {
    return "SonyProtocolProfile(productId=" + productId + ", knownProduct=" + knownProduct + ", hasMode300=" + hasMode300 + ", previewSupported=" + previewSupported + ")";
  }
}
