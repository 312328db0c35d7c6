package app.camera3

/** What SuspendLambdaTask kind 0 syncs once a minute while its scope lives. */
interface PeriodicSyncOwner {
    suspend fun syncOnce()
}
