/*
 * Suspend helpers for a Lumix session and the counter store: checking a storage slot, fetching
 * per-storage info, and zeroing every counter.
 */
package app.camera.session

import app.counters.CounterState
import app.counters.CounterStore
import app.camera.StorageInfo
import canon.PtpDeviceInfoParser

internal suspend fun LumixCameraSession.isStorageAvailable(storageId: Int): Boolean {
    if (!isOpen) return false
    // 0 and -1 are refused before resolveSlots runs, so they never trigger a slot refresh.
    if (storageId == 0 || storageId == -1) return false
    resolveSlots(true, false, storageId)
    // Availability is read only after resolveSlots has refreshed presentSlots.
    return presentSlots.contains(storageId)
}

private suspend fun LumixCameraSession.configurePtpTransport(value: Int) {
    CameraManager.flushUsbBuffers(this, value)
}

internal suspend fun LumixCameraSession.syncCameraDateTime(value: Int) = bootstrapSession()

suspend fun LumixCameraSession.fetchDeviceInfo(storageId: Int): StorageInfo? {
    // Only query when the camera reports support for operation 4101
    if (!supportedOperations.contains(4101)) return null
    val r = transport.transaction(4101, intArrayOf(storageId), expectData = true)
    // A missing payload or a non-OK reply both give null; only data from a successful reply is
    // parsed.
    val data = r.data ?: return null
    if (!r.isOk) return null
    return PtpDeviceInfoParser.parse(data, storageId)
}

internal suspend fun CounterStore.resetCounters(value: Int): Any? {
    // Loading first makes the key set match stored counts; for example {a=3, b=5} becomes {a=0,
    // b=0} under the same generation.
    ensureLoaded()
    // Every known key starts again at zero
    val state = CounterState(generation, counts.keys.associateWith { 0 })
    return commit(state, value)
}
