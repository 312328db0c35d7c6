/*
 * Abstract base for status results, each with an int code and a message fixed at construction.
 */
package app.camera;

public abstract class PtpStatus {
    public final int code;
    public final String message;

    public PtpStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
