/*
 * Immutable pair of an enabled flag and a maxAge; DEFAULT is disabled with maxAge 0.
 */
package app.image;

public final class CacheSettings {
    public static final CacheSettings DEFAULT = new CacheSettings(false, 0);
    public final boolean enabled;
    public final int maxAge;

    public CacheSettings(boolean enabled, int maxAge) {
        this.enabled = enabled;
        this.maxAge = maxAge;
    }
}
