/*
 * Immutable value for an object-added event: an event code, the object's handle and the connection
 * generation it arrived in. equals and hashCode use exactly these three fields, so payloads from
 * different generations never compare equal.
 */
package app.camera.session;

public final class ObjectAddedPayload {
   public final int rawEventCode;
   public final long objectHandle;
   public final long connectionGeneration;

   public ObjectAddedPayload(long objectHandle, long connectionGeneration, int rawEventCode) {
      super();
      this.rawEventCode = rawEventCode;
      this.objectHandle = objectHandle;
      this.connectionGeneration = connectionGeneration;
   }

   @Override
   public final String toString() {
      // The event source in the text is fixed, not a field, so it reads the same for every
      // instance.
      return "NikonObjectAddedPayload(rawEventCode=" + this.rawEventCode + ", objectHandle=" + this.objectHandle
         + ", eventSource=0x90C7, connectionGeneration=" + this.connectionGeneration + ")";
   }

   @Override
   public final int hashCode() {
      // The constant term is identical for every instance, so it shifts all hashes alike and equal
      // payloads still get equal hashes.
      return ((Long.hashCode(this.objectHandle)
                     + Integer.hashCode(this.rawEventCode) * 31)
                  * 31
               + 1486768115)
            * 31
         + Long.hashCode(this.connectionGeneration);
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         return other instanceof ObjectAddedPayload
            && this.rawEventCode == ((ObjectAddedPayload)other).rawEventCode
            && this.objectHandle == ((ObjectAddedPayload)other).objectHandle
            && this.connectionGeneration == ((ObjectAddedPayload)other).connectionGeneration;
      } else {
         return true;
      }
   }
}
