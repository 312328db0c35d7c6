/*
 * Marks a stored result in the CacheKey hierarchy, holding its string cache key.
 */
package app.camera

data class Stored(val cacheKey: String) : CacheKey
