package camera.ptp

/**
 * 命令队列优先级。
 */
enum class Priority {
    LOW,
    NORMAL,
    HIGH,
}
