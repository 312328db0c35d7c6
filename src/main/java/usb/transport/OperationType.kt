package usb.transport

/**
 * 事务失败所在阶段。
 */
enum class OperationType {
    OPEN_SESSION,
    COMMAND_SEND,
    RESPONSE_READ,
    DATA_READ,
    UNKNOWN,
}
