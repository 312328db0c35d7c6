package app.photo.util;

/**
 * The throwable must not be null, or equals and hashCode throw. Equality is the exception's own
 * equals.
 */
public final class ExceptionFailure extends ParseResult {
    public final Exception throwable;

    public ExceptionFailure(Exception exc) {
        this.throwable = exc;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof ExceptionFailure) && this.throwable.equals(((ExceptionFailure) obj).throwable);
        }
        return true;
    }

    public final int hashCode() {
        return this.throwable.hashCode();
    }

    public final String toString() {
        return "Exception(throwable=" + this.throwable + ")";
    }
}
