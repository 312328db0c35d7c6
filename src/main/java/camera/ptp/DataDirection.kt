package camera.ptp

/**
 * PTP 事务的数据阶段方向。
 */
enum class DataDirection {
    NONE,
    IN,
    OUT,
}
