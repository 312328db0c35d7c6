package app.camera3

import app.camera.cache.PhotoIdentity

/** A rating change keyed to the photo identity it was read for. */
data class RatingKey(val identity: PhotoIdentity?, val rating: Int)
