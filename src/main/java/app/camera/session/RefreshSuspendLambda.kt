package app.camera.session

/** Suspend lambda: variant 0 runs [SonyCameraManager.clearMtpCache], any other [SonyCameraManager.barrierReset]. */
internal class RefreshSuspendLambda(private val variant: Int, private val owner: SonyCameraManager) {
    /**
     * Only variant 0 clears the cache; any other value resets the barrier.
     */
    suspend operator fun invoke(): Any? = when (variant) {
        0 -> owner.clearMtpCache()
        else -> owner.barrierReset()
    }
}
