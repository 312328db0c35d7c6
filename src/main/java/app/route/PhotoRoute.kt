package app.route

/** Where a received photo is sent; CaptureEventLambda picks the primary or the fallback route. */
interface PhotoRoute {
    /** True when the photo was delivered. */
    suspend fun send(name: String, bytes: ByteArray): Boolean
}
