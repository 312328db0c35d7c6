/*
 * Carries a failure message together with a nanosecond retry-not-before time and a busy flag.
 */
package app.camera.sony

internal data class Failure(
    val message: String,
    val retryNotBeforeNs: Long,
    val busy: Boolean,
)
