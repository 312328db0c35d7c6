/*
 * A mutable long box whose matches method tests the stored value for equality.
 */
package app.ui.transfer;

public final class LongValueHolder {
   public long value;

   public final boolean matches(long value) {
      return this.value == value;
   }
}
