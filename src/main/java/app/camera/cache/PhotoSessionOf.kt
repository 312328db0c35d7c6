package app.camera.cache

/**
 * The camera session a grid photo came from, by the precedence [GridPhotoItem.matchesSession] uses
 * (Canon original source, identity, live Canon, live PTP, then cameraSessionId); null when none
 * is known.
 */
fun sessionIdOf(photo: GridPhotoItem): Long? =
    photo.canonOriginalSource?.address?.cameraSessionId
        ?: photo.identity?.cameraSessionId
        ?: photo.liveCanonSessionId.takeIf { it != 0L }
        ?: photo.livePtpSessionId.takeIf { it != 0L }
        ?: photo.cameraSessionId.takeIf { it != 0L }
