/*
 * Supplies the current wall-clock time in milliseconds as one shared function.
 */
package app.camera2

/**
 * 系统时间函数引用（单例）
 */
object CurrentTimeMillisRef : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
