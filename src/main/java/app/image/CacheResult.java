/*
 * Empty ImageSource.Metadata subtype with no data of its own.
 */
package app.image;

public final class CacheResult extends coil.decode.ImageSource.Metadata {
}
