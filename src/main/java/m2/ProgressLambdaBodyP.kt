package m2

import app.camera.session.LumixCameraSession

// ───────── Fetch preview frame ─────────

private suspend fun LumixCameraSession.fetchJpegFrame(): ByteArray? {
    if (!vendorSession) return null
    val ops = liveView.operations
    // Both operations must be listed; if either is missing, null is returned without asking the
    // loader for a frame.
    if (0x9412 !in ops || 0x9706 !in ops) return null
    return liveView.extractJpegFrame()
}

// ───────── Storage slot discovery ─────────

/**
 * Returns the present storage slots: resolved through the open session,
 * otherwise queried via [PtpCamera].
 */
private suspend fun LumixCameraSession.loadPresentSlots(): List<Int> {
    return if (sessionOpen) {
        // presentSlots is read only after resolveSlots has run.
        resolveSlots(vendorSession)
        presentSlots
    } else {
        @Suppress("UNCHECKED_CAST")
        (queryStorageIds() as List<Int>)
    }
}

/**
 * Resolves the storage slots as if the vendor session were active.
 */
private suspend fun LumixCameraSession.resolveAllSlots() = resolveSlots(true)

// ───────── Capability probe ─────────

/**
 * True when the vendor session is open, the camera lists operation 0x9404
 * and the loader's capability query succeeds.
 */
private suspend fun LumixCameraSession.isCaptureReady(): Boolean {
    if (!vendorSession) return false
    return 0x9404 in liveView.operations && liveView.queryCapability()
}

/**
 * Requires the same two operations as fetchJpegFrame, plus the loader's own live-view check; false
 * when the vendor session is closed.
 */
private suspend fun LumixCameraSession.isLiveViewReadyFor(): Boolean {
    if (!vendorSession) return false
    val ops = liveView.operations
    return 0x9412 in ops &&
           0x9706 in ops &&
           liveView.isLiveViewReady()
}

// ───────── Lumix-specific PTP extensions ─────────

/**
 * Sends the AF lock request through the loader and returns its result.
 */
private suspend fun LumixCameraSession.sendAfLockRequest() = liveView.sendAfLock()
