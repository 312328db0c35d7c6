package app.camera2

/** Drops the cached snapshot, then loads the page at [request]. */
internal class WindowLoadJob(
    private val contentSource: AlbumDataRepository,
    private val request: CameraPageCursor,
    private val offset: Int,
) {
    /**
     * Invalidation runs before every load, including repeated calls to the same job.
     */
    suspend operator fun invoke(): AlbumResult<List<AlbumItem>> {
        contentSource.invalidateSnapshotCache()
        return contentSource.loadPage(request, offset)
    }
}
