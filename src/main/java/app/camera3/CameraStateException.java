/*
 * An unchecked IllegalStateException subclass with no message or cause.
 */
package app.camera3;

public final class CameraStateException extends IllegalStateException {
   public CameraStateException() {
      super();
   }
}
