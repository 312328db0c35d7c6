/*
 * Marks a failure in the CacheKey hierarchy, carrying a GalleryTopBarContent error value.
 */
package app.camera

data class Failed(val error: GalleryTopBarContent) : CacheKey
