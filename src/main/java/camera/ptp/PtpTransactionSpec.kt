package camera.ptp

/**
 * PTP 传输规格
 *
 * 封装单次PTP命令执行的参数。
 *
 * @property opCode PTP操作码
 * @property params 命令参数
 * @property dataPhase 数据传输方向
 * @property outboundData 传出数据
 * @property timeoutMs 超时（毫秒）
 * @property retryPolicy 重试策略
 * @property transactionIdPolicy 事务ID策略
 * @property receiveBudget 接收预算
 * @property retryOnDeviceBusy 是否在设备忙时自动重试
 * @property onNikonData Nikon 数据回调
 */
data class PtpTransactionSpec(
    val opCode: Int,
    val params: IntArray = intArrayOf(),
    val dataPhase: DataDirection = DataDirection.IN,
    val outboundData: ByteArray? = null,
    val timeoutMs: Int = 30000,
    val retryPolicy: Access = Access.NONE,
    val transactionIdPolicy: DelayMode = DelayMode.NEXT,
    val receiveBudget: ReceiveBudget? = null,
    val retryOnDeviceBusy: Boolean = false,
    val onNikonData: ((ByteArray) -> Unit)? = null,
)
