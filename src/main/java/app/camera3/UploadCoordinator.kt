package app.camera3

/** The upload owner SuspendLambdaTask kinds 7-9 queue items with and process them through. */
interface UploadCoordinator {
    suspend fun enqueue(items: List<UploadItem>, highPriority: Boolean): Any?

    suspend fun process(item: UploadItem)
}
