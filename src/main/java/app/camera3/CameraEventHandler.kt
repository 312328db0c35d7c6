package app.camera3

import app.camera.cache.photoBufferKey
import app.camera.session.LumixCameraSession
import app.camera.session.VerifiedImportOptions
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay

private const val TAG = "CameraEventUseCase"

class CameraEventHandler(
    private val session: LumixCameraSession,
    private val handle: Long,
    private val generation: Long,
    private val loadBlock: CameraEventLoadBlock,
    private val allowRetry: Boolean,
    private val onResult: suspend (SessionScopedResult<Unit?>?) -> Unit,
) {
    /**
     * Returns null to skip the event whenever the handle's generation no longer matches. The
     * generation is checked again after every suspending step, so a stale event never imports.
     */
    suspend fun run(): Any? {
        if (session.generationOf(handle) != generation) return null
        val photoInfo = loadBlock.camera.processObjectHandles(session, handle, generation)
        if (photoInfo == null || session.generationOf(handle) != generation) return null
        val identity = requireNotNull(photoInfo.identity)

        // Outside a dual session, an event for an already active resource is a duplicate. The
        // handle is released and nothing is imported.
        if (!session.isDualSession && identity.resourceId in session.activeResourceIds) {
            session.releaseHandle(handle, generation)
            return null
        }

        if (session.isDualSession || (session.isVendorSession && !allowRetry)) {
            // Up to three attempts to confirm the original on the card, waiting longer before each retry.
            for (attempt in 0 until 3) {
                // The first attempt runs at once, the second waits 200 ms and the third waits 400
                // ms.
                if (attempt > 0) delay(attempt * 200L)
                if (session.generationOf(handle) != generation) return null
                if (!loadBlock.camera.isCurrent(session, identity.sessionId)) return null
                val verified = loadBlock.camera.verifyOriginal(session, photoInfo) ?: continue
                // Checked again after the suspending verify, so a handle replaced meanwhile is not
                // released.
                if (session.generationOf(handle) != generation) return null
                session.releaseHandle(handle, generation)
                // True only when this resource is active, differs from the verified one, and its
                // stored photo is paired with the verified resource.
                val replacesPaired = if (identity.resourceId in session.activeResourceIds) {
                    val verifiedIdentity = requireNotNull(verified.identity)
                    identity.resourceId != verifiedIdentity.resourceId &&
                        loadBlock.camera.photoStore.find(identity.resourceId)?.pairedIdentity?.resourceId ==
                        verifiedIdentity.resourceId
                } else {
                    false
                }
                return loadBlock.importVerified(
                    session,
                    verified,
                    allowRetry,
                    VerifiedImportOptions(replacesPaired, onResult, null, 1),
                )
            }
            FileLogger.w(TAG, "Lumix 卡内原图未能核实: handle=$handle")

            // After three failed attempts, a dual session re-registers the handle if it is still
            // current and stops here. A vendor session falls through to the plain import.
            if (session.isDualSession) {
                if (session.generationOf(handle) == generation &&
                    loadBlock.camera.isCurrent(session, identity.sessionId)
                ) {
                    session.registerHandle(handle, generation)
                }
                return null
            }
        }

        if (identity.resourceId in session.activeResourceIds) return null
        val info = loadBlock.camera.readPhotoInfo(photoInfo)
        if (session.generationOf(handle) != generation) return null
        // The photo is remembered before the handle is released.
        loadBlock.camera.rememberPhoto(photoBufferKey(info))
        session.releaseHandle(handle, generation)
        val cacheKey = identity.cacheKey()
        return loadBlock.importPhoto(
            session,
            identity,
            info,
            allowRetry,
            onResult,
            PhotoImportFollowUp(loadBlock, cacheKey, session, handle, generation, identity, photoInfo, null),
        )
    }
}
