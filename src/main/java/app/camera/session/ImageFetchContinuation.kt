/*
 * Defers a fetchImage call with fixed arguments inside a suspend lambda.
 */
package app.camera.session

import java.io.Serializable

fun ImageFetchContinuation(
    phase: Int,
    payloadSize: Long,
    responsePayload: Long,
    host: CameraSession3,
): suspend () -> Serializable? = {
    fetchImage(phase, payloadSize, responsePayload, host)
}
