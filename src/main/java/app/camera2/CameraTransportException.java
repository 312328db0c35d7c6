/*
 * Checked exception for camera gallery transport failures, built from a numeric code, from a
 * wrapped exception with a fixed message, or from an explicit message and cause.
 */
package app.camera2;

public final class CameraTransportException extends Exception {
    public CameraTransportException(int i) {
        super(messageFor(i), null);
    }

    public CameraTransportException(Exception e) {
        super("Camera gallery transport failed", e);
    }

    public CameraTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Codes 1 and 2 have their own messages; every other value, including 0 and negatives, gets
     * the default text.
     */
    private static String messageFor(int i) {
        switch (i) {
            case 1:
                return "Could not enter or restore the camera library mode";
            case 2:
                return "Camera library cursor belongs to an old source generation";
            default:
                return "Camera library is unavailable in the confirmed protocol mode";
        }
    }
}
