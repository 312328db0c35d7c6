package app.camera.session

import com.example.paimalink.util.FileLogger

internal suspend fun restoreCoroutine(
    observed: LumixTarget?,
    saveTargetController: SaveTargetController,
    original: LumixTarget,
    applied: LumixTarget
): Boolean {
    // previous is null when observed is the very same instance as original, so the record then
    // holds only two names.
    val previous = observed.takeUnless { it === original }
    val locator = saveTargetController.lastKey
    if (locator != null) {
        // Writes the names comma-joined with nulls dropped, e.g. original A, applied B, observed A
        // gives "A,B".
        val saved = saveTargetController.store.commitString(
            locator,
            listOfNotNull(original, applied, previous).joinToString(",") { it.name }
        )
        // A failed write returns false before any command is sent to the camera.
        if (!saved) {
            FileLogger.w("Lumix", "保存目标恢复记录写入失败，已保留机身设置")
            return false
        }
    }
    saveTargetController.restorePending = true
    val (accepted, actual) = try {
        val change = saveTargetController.sendSaveTarget(applied.code)
        change.isOk to saveTargetController.readSaveTarget()
    } catch (e: Exception) {
        // On any exception the state is cleared and the error rethrown, leaving restorePending
        // true.
        saveTargetController.targetState.value = null
        throw e
    }
    saveTargetController.targetState.value = actual
    if (actual == null) {
        return false
    }
    val restored = (actual === applied && previous == null)
            || saveTargetController.canRestoreTo(original, actual)
    // Nothing is left to restore once the camera is back on the original target.
    saveTargetController.restorePending = actual !== original || !restored
    // True only when the send was accepted, the readback equals applied and restored holds.
    return accepted && actual === applied && restored
}
