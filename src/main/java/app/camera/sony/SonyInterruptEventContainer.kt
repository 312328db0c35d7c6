package app.camera.sony

/**
 * Sony PTP 中断事件容器
 *
 * 包含原始 eventCode、transactionId 以及参数列表。
 */
data class SonyInterruptEventContainer(
    val eventCode: Int,
    val transactionId: Long,
    val parameters: List<Int>,
)
