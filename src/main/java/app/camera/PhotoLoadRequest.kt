/*
 * Holds one photo load request: the object handle and identifier to load, optional metadata,
 * per-request limits, a Canon source and session, and its CompletableDeferred. isActive is the
 * only mutable state, and it is volatile so a change made on one thread is seen on others.
 */
package app.camera

import kotlinx.coroutines.CompletableDeferred
import app.camera.cache.CanonOriginalSource
import app.camera.cache.PhotoMetadata
import app.camera.sony.ShotTimeout

/**
 * 图片加载请求
 *
 * 携带尝试上限、单次尝试轮询预算、可选的 Canon 外部原图源，以及负责该请求的 live 会话。
 */
internal class PhotoLoadRequest(
    val objectHandle: Long,
    val photoIdentifier: String,
    val metadata: PhotoMetadata?,
    val response: CompletableDeferred<Any?>,
    /** 最大尝试次数 */
    val maxAttemptsOverride: Int? = null,
    /** 单次尝试的设备端轮询预算 */
    val sonyReadBudget: ShotTimeout? = null,
    /** Canon 外部原图源 */
    val canonOriginalSource: CanonOriginalSource? = null,
    val liveCanonSessionId: Long = 0,
    val session: CameraReadSession? = null
) {
    /** 是否激活 */
    @Volatile
    var isActive = true

    /**
     * Equality compares every constructor field plus isActive, so two otherwise equal requests
     * differ once one of them is deactivated.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhotoLoadRequest) return false
        return objectHandle == other.objectHandle &&
            photoIdentifier == other.photoIdentifier &&
            metadata == other.metadata &&
            response == other.response &&
            isActive == other.isActive &&
            maxAttemptsOverride == other.maxAttemptsOverride &&
            sonyReadBudget == other.sonyReadBudget &&
            canonOriginalSource == other.canonOriginalSource &&
            liveCanonSessionId == other.liveCanonSessionId &&
            session == other.session
    }

    /**
     * Combines the same fields as equals, in the same order, with multiplier 31 and 0 for null.
     * Because isActive is included, the hash changes when it flips, so a request stored in a
     * hash-based collection should not be looked up after deactivation.
     */
    override fun hashCode(): Int {
        var result = objectHandle.hashCode()
        result = result * 31 + photoIdentifier.hashCode()
        result = result * 31 + (metadata?.hashCode() ?: 0)
        result = result * 31 + response.hashCode()
        result = result * 31 + isActive.hashCode()
        result = result * 31 + (maxAttemptsOverride?.hashCode() ?: 0)
        result = result * 31 + (sonyReadBudget?.hashCode() ?: 0)
        result = result * 31 + (canonOriginalSource?.hashCode() ?: 0)
        result = result * 31 + liveCanonSessionId.hashCode()
        result = result * 31 + (session?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every field, including the current isActive value.
     */
    override fun toString(): String {
        return "PhotoLoadRequest(objectHandle=" + objectHandle +
            ", photoIdentifier=" + photoIdentifier +
            ", metadata=" + metadata +
            ", response=" + response +
            ", isActive=" + isActive +
            ", maxAttemptsOverride=" + maxAttemptsOverride +
            ", sonyReadBudget=" + sonyReadBudget +
            ", canonOriginalSource=" + canonOriginalSource +
            ", liveCanonSessionId=" + liveCanonSessionId +
            ", session=" + session + ")"
    }
}
