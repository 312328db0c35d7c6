package app.camera3

/** Refreshed by SuspendLambdaTask kind 16 when its state reads true. */
interface Refresher {
    suspend fun refresh()
}
