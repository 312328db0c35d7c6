package usb.transport

/**
 * 接收配置：DEFAULT/ENDPOINT_FIRST 直接 bulkTransfer；*_COMPETITOR 由厂商专用 CommandWorker 收发。
 *
 * chunkSize 为 null 时管道化分块用传输层的自适应缓冲大小。
 */
enum class ReceiveProfile(val chunkSize: Int? = null, val adaptiveBuffer: Boolean = false) {
    DEFAULT,
    ENDPOINT_FIRST,
    CANON_COMPETITOR,
    NIKON_COMPETITOR,
    SONY_COMPETITOR,
    FUJI_COMPETITOR;

    /** 自适应缓冲大小向下取整到端点包长的整数倍（至少一个包） */
    fun adaptiveBufferSize(size: Int, maxPacketSize: Int): Int =
        if (maxPacketSize <= 0) size else maxOf(maxPacketSize, size - size % maxPacketSize)

    /** The chunk size for reading a data phase: the profile's own, else the transport's buffer size. */
    fun chunkSizeFor(bufferSize: Int): Int = chunkSize ?: bufferSize

    /** The read size for one response container (readResponseJob's name for adaptiveBufferSize). */
    fun readBufferSize(size: Int, maxPacketSize: Int): Int = adaptiveBufferSize(size, maxPacketSize)

    companion object {
        fun requirePositive(value: Int, name: String) {
            require(value > 0) { "$name must be positive: $value" }
        }
    }
}
