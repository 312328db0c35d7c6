/*
 * PtpStatus subtype for failures in the USB command, data and response phases: four shared
 * constants cover fixed failures, and one constructor wraps an exception under code 65524. Codes
 * 65521 to 65525 are each used once across the constants and that constructor.
 */
package app.camera;


public final class UsbTransactionError extends PtpStatus {
    public static final UsbTransactionError COMMAND_SEND_FAILED = new UsbTransactionError(65521, "USB command send failed");
    public static final UsbTransactionError RESPONSE_READ_FAILED = new UsbTransactionError(65523, "USB response read failed or empty");
    public static final UsbTransactionError DATA_SEND_FAILED = new UsbTransactionError(65522, "USB data phase send failed");
    public static final UsbTransactionError DATA_READ_FAILED = new UsbTransactionError(65525, "USB data phase read failed");

    /**
     * exc must be non-null; a null getMessage becomes the text null in the message through string
     * concatenation.
     */
    public UsbTransactionError(Exception exc) {
        super(65524, "USB transaction exception: " + exc.getMessage());
    }

    public UsbTransactionError(int code, String message) {
        super(code, message);
    }
}
