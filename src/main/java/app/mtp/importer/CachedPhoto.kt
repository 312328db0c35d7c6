package app.mtp.importer

import app.camera.cache.PhotoMetadata

/** A cached photo in the duplicate index: its cache key and its metadata. */
internal data class CachedPhoto(val key: String, val metadata: PhotoMetadata)
