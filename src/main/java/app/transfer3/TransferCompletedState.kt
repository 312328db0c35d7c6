/*
 * Holds the outcome of a cleanup: how many cached files were deleted, how many queued tasks were
 * cleared, and nullable error messages for the photo and queue steps.
 */
package app.transfer3

data class TransferCompletedState(
    val deletedCacheFileCount: Int,
    val clearedQueueTaskCount: Int,
    val photoCleanupError: String?,
    val queueCleanupError: String?
) : core.LoadBlock() {

    /**
     * Prints under the label Completed instead of the class name.
     */
    override fun toString(): String =
        "Completed(deletedCacheFileCount=$deletedCacheFileCount, clearedQueueTaskCount=$clearedQueueTaskCount, " +
            "photoCleanupError=$photoCleanupError, queueCleanupError=$queueCleanupError)"
}
