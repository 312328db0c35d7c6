/*
 * An immutable pair of an object handle and a capture date, compared by value.
 */
package app.camera3;

public final class RatedShot {
   public final long objectHandle;
   public final long captureDate;

   public RatedShot(long objectHandle, long captureDate) {
      super();
      this.objectHandle = objectHandle;
      this.captureDate = captureDate;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RatedShot)) {
         return false;
      } else {
         RatedShot shot = (RatedShot) other;
         // Two shots are equal only when both the handle and the date match.
         if (this.objectHandle != shot.objectHandle) {
            return false;
         } else {
            return this.captureDate == shot.captureDate;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Combines the hashes of the same two fields that equals compares. For handle 1 and date 2,
      // Long.hashCode gives 1 and 2, so the hash is 1 * 31 + 2 = 33.
      return Long.hashCode(this.objectHandle) * 31 + Long.hashCode(this.captureDate);
   }

   @Override
   public final String toString() {
      // Produces, for example, RatedShot(objectHandle=1, captureDate=2).
      StringBuilder builder = new StringBuilder("RatedShot(objectHandle=");
      builder.append(this.objectHandle);
      builder.append(", captureDate=");
      builder.append(this.captureDate);
      builder.append(')');
      return builder.toString();
   }
}
