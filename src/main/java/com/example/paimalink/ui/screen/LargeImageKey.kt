package com.example.paimalink.ui.screen

import app.camera.cache.CanonOriginalSource
import app.camera.cache.PhotoSyncState

/** What a large-image page is keyed by: any change in one of these reloads the page. */
data class LargeImageKey(
    val mediaKey: String,
    val revision: Long?,
    val version: Long,
    val remoteInfo: CanonOriginalSource?,
    val localVersion: Long,
)

/** The last sync state each large-image page reported, by page index. */
class PageSyncStates {
    private val states = HashMap<Int, PhotoSyncState>()

    operator fun get(page: Int): PhotoSyncState? = states[page]

    operator fun set(page: Int, state: PhotoSyncState) {
        states[page] = state
    }
}
