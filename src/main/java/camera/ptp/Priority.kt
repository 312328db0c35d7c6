package camera.ptp

/**
 * 命令队列优先级；序号小的先执行。
 */
enum class Priority {
    HIGH,
    NORMAL,
    LOW,
}
