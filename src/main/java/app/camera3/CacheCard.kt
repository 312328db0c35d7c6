package app.camera3

import android.content.Context

/**
 * The secure-template side of a LAN PC upload queue: the stored pairing, the template choices it
 * invalidates, and the dispatch states and template claims of uploaded tasks.
 * ServerConnectionCacheManager (built with the PC's address) is it.
 */
interface CacheCard {
    val appContext: Context
    val invalidationStore: CameraFeatureRecorder
    fun readPairingInfo(): String?
    fun activeAccountId(): String?
    suspend fun fetchDispatchStates(tasks: List<UploadTask>): Map<String, String>
    suspend fun releaseTemplates(taskIds: List<String>)
}
