package canon

/**
 * Canon 传输（下载）结果：Success、ProtocolFailure 或 TransportFailure。
 */
sealed class TransferResult
