package app.mtp.fallback

/** Giving the camera back to PTP after an MTP hand-off: [release] the MTP side, then [reclaim] PTP ownership. */
interface ReclaimSteps {
    suspend fun release()

    /** True when PTP ownership under [token] was taken back. */
    suspend fun reclaim(token: PtpOwnershipToken): Boolean
}
