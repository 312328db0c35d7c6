package app.camera.sony

/**
 * Sony 0x9209 缓冲轮询的结果。
 */
enum class BufferStatus {
    HAS_PHOTO,
    NO_PHOTO,
    UNSUPPORTED,
    ERROR,
    TIMEOUT,
    STATUS_UNAVAILABLE,
    TRANSPORT_ERROR,
}
