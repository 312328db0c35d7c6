/*
 * Data-class key whose equality compares a photo's identifier, content version, source and session
 * ids.
 */
package com.example.paimalink.ui.screen

import app.camera.cache.CanonOriginalSource

data class GalleryPhotoVersion(
    val identifier: String,
    val contentVersion: Long?,
    val liveCanonSessionId: Long,
    val canonOriginalSource: CanonOriginalSource?,
    val livePtpSessionId: Long
)
