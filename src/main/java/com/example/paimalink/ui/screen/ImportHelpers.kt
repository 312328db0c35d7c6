package com.example.paimalink.ui.screen

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoSyncState
import app.ui.identityKey

/** The large view's small state helpers, shared by its load callbacks and pager snapshot. */
object ImportHelpers {
    @JvmStatic
    fun setStateFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /** Reports [value] only when it differs from the last one reported, kept in last[0]. */
    @JvmStatic
    fun updateSelectedIfChanged(last: Array<PhotoSyncState>, onChange: (PhotoSyncState) -> Unit, value: PhotoSyncState) {
        if (last[0] == value) return
        last[0] = value
        onChange(value)
    }

    /** The version of a grid photo the pager settled on: its key, content version and source sessions. */
    @JvmStatic
    fun toPhotoKey(photo: GridPhotoItem): GalleryPhotoVersion = GalleryPhotoVersion(
        photo.identityKey, photo.identity?.contentVersion, photo.liveCanonSessionId,
        photo.canonOriginalSource, photo.livePtpSessionId
    )
}
