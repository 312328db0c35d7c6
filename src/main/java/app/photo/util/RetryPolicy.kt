package app.photo.util

/**
 * 上传已保存的崩溃/诊断日志的结果：ContinuePolicy（已送达）、StopPolicy（可重试的失败，留待重试队列）、
 * PermanentFailure（服务器拒收，附 HTTP 状态码，不再重试）。
 */
interface RetryPolicy
