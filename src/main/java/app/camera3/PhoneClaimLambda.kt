package app.camera3

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class PhoneClaimLambda(
    val owner: CloudAlbumVerifier,
    val kind: Int,
) : Function0<Any?> {

    /**
     * Kind 0 yields false when the verified state is null; every other kind yields the upload
     * option.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> owner.verifiedState.value == true
        else -> UploadSettings.getSettings(owner.appContext).wifiOnly
    }

    private val lock = Mutex()

    /**
     * The value once the gallery check has answered (kind 0), waiting at most [waitMillis] for it; one claim
     * at a time.
     */
    suspend fun runClaim(waitMillis: Long): Any? = lock.withLock {
        if (kind == 0) withTimeoutOrNull(waitMillis) { owner.verifiedState.first { it != null } }
        invoke()
    }
}
