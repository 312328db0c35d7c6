package app.camera.sony

/**
 * Sony 0x9209 缓冲轮询的结果。
 */
enum class BufferStatus {
    HAS_PHOTO,
    NO_PHOTO,
    STATUS_UNAVAILABLE,
    UNSUPPORTED,
    TIMEOUT,
    TRANSPORT_ERROR,
    ERROR,
}
