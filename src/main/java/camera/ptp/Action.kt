package camera.ptp

import app.channel.CommandChannel

/**
 * 一个在命令通道上执行的 PTP 动作（可含多笔事务），由 CommandChannel2.runAction 排队执行。
 *
 * encode() 非空时，同 key 的动作在前一个结束前不会重复执行；isCancellable 为 false 的动作在清空队列时保留。
 */
interface Action {
    val name: String
    val priority: Priority
    val isCancellable: Boolean get() = true
    val isMultiStep: Boolean get() = false

    fun encode(): String? = null

    fun getDescription(): String? = null

    suspend fun execute(channel: CommandChannel): Any?
}
