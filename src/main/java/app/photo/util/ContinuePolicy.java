package app.photo.util;

/**
 * Stateless; there is no equals, so compare against instance by identity.
 */
public final class ContinuePolicy implements RetryPolicy {
    public static final ContinuePolicy instance = new ContinuePolicy();
}
