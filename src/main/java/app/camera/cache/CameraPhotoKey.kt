/*
 * Identifies a camera photo by session, storage, object handle and source generation, with an
 * optional PhotoIdentity.
 */
package app.camera.cache

data class CameraPhotoKey(
    val cameraSessionId: Long,
    val storageId: Int,
    val objectHandle: Long,
    val sourceGeneration: Long,
    val identity: PhotoIdentity?,
) {
    /**
     * Takes storageId first and leaves identity null.
     */
    constructor(
        storageId: Int, cameraSessionId: Long, objectHandle: Long, sourceGeneration: Long
    ) : this(cameraSessionId, storageId, objectHandle, sourceGeneration, null)
}
