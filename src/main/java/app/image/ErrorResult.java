/*
 * Metadata subtype carrying only an integer code.
 */
package app.image;

public final class ErrorResult extends coil.decode.ImageSource.Metadata {
    public final int code;

    public ErrorResult(int code) {
        this.code = code;
    }
}
