package usb.transport

/**
 * classifyFailure 的分类结果。
 */
enum class FailureClass {
    DEVICE_GONE,
    SESSION_FATAL,
    RECOVERABLE_TIMEOUT,
    RECOVERABLE_FAST,
}
