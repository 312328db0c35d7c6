/*
 * A coroutine context element pairing a camera manager with a generation number, retrievable from
 * any coroutine context through the companion Key.
 */
package app.camera

import app.camera.session.CameraManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class CameraReadSession(
    val generation: Long,
    val manager: CameraManager
) : AbstractCoroutineContextElement(Key) {
    /**
     * True only for this exact manager instance while its generation still equals the stored one;
     * any generation change makes the session stale.
     */
    fun isCurrent(candidate: CameraManager?): Boolean =
        candidate === manager && manager.generation == generation

    override fun hashCode(): Int = manager.hashCode() * 31 + generation.hashCode()

    override fun toString(): String = "CameraReadSession(manager=$manager, generation=$generation)"

    companion object Key : CoroutineContext.Key<CameraReadSession>
}
