package app.ui

import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoKeyUtils

/**
 * The key a grid photo's uploads are counted under: the same key the number keypad sends it with
 * ("photo:<photoId>", else "shot:<stem>@<seconds>", else the file name).
 */
val GridPhotoItem.identityKey: String
    get() = PhotoKeyUtils.buildPhotoKey(identity?.photoId, captureDate, filename)
