package camera.ptp

/**
 * 事务 ID 策略：NEXT 取下一个 ID，FIXED_ZERO 固定为 0。
 */
enum class DelayMode {
    NEXT,
    FIXED_ZERO,
}
