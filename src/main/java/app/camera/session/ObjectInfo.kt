package app.camera.session

/** PTP ObjectInfo 数据集（GetObjectInfo 0x1008）中会话用到的字段。 */
data class ObjectInfo(
    val handle: Long,
    val storageId: Int,
    val formatCode: Int,
    val size: Long,
    val name: String,
    /** CaptureDate, in ms (0 when the camera gives none). */
    val captureTime: Long = 0L,
)
