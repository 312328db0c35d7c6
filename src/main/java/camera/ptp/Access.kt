package camera.ptp

/**
 * 事务的接收/重试策略：RECEIVE_ONLY 放宽零长度读取，DEVICE_BUSY 在 0x2019 时重试。
 */
enum class Access {
    NONE,
    RECEIVE_ONLY,
    DEVICE_BUSY,
}
