package app.photo.util;

/**
 * Stateless; there is no equals, so compare against instance by identity.
 */
public final class StopPolicy implements RetryPolicy {
    public static final StopPolicy instance = new StopPolicy();
}
