package app.image;

/**
 * Result with no fields; every instance carries the same information.
 */
public final class CacheResult extends x6.c_2 {
}
