/*
 * Pairs a deferred result with the generation and USB mode it targets.
 */
package app.camera.sony

import kotlinx.coroutines.CompletableDeferred

internal data class Pending(val generation: Long, val target: UsbMode, val result: CompletableDeferred<Any?>)
