/*
 * Sorts a transport failure into a FailureClass; the checks run in order (device present, fatal
 * reason fragment, open-session stage, elapsed time) and the first match wins.
 */
package usb.transport

/**
 * 失败原因中出现这些片段时，会话无法恢复
 */
val SESSION_FATAL_REASONS = listOf(
    "read_data_invalid_competitor_container",
    "read_response_invalid_competitor_container",
    "read_response_bad_container",
    "read_data_unknown_container",
    "read_response_future_tx",
    "read_data_future_response_tx",
    "read_data_opcode_mismatch"
)

/**
 * 根据失败上下文对传输失败进行分类
 */
fun classifyFailure(ctx: TransportFailureContext): FailureClass {
    val elapsed = ctx.elapsedMs
    if (!ctx.deviceStillPresent) {
        return FailureClass.DEVICE_GONE
    }
    val reason = ctx.reason
    // Case-sensitive substring match: any listed fragment anywhere in the reason is enough.
    if (SESSION_FATAL_REASONS.any { reason.contains(it, false) }) {
        return FailureClass.SESSION_FATAL
    }
    if (ctx.stage == OperationType.OPEN_SESSION) {
        return FailureClass.SESSION_FATAL
    }
    val timeout = ctx.effectiveTimeoutMs
    // 耗时达到超时时间的80%视为超时
    if (timeout > 0 && elapsed >= timeout.toLong() * 8 / 10) {
        return FailureClass.RECOVERABLE_TIMEOUT
    }
    if (elapsed < minOf(50L, maxOf(1L, (timeout / 10).toLong()))) {
        return FailureClass.RECOVERABLE_FAST
    }
    return FailureClass.RECOVERABLE_FAST
}
