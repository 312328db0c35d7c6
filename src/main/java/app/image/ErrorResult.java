package app.image;

/**
 * Result holding only an int code, with no message or cause.
 */
public final class ErrorResult extends x6.c_2 {
    public final int code;

    public ErrorResult(int code) {
        this.code = code;
    }
}
