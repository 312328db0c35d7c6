package app.mtp.fallback

/**
 * 转入旧式 MTP 导入的原因。
 */
enum class FallbackReason {
    PTP_LIBRARY_UNAVAILABLE,
    REPEATED_MODE_TRANSITION_FAILURE,
    REPEATED_PROTOCOL_ROUTE_FAILURE,
    LEGACY_UI_REQUEST,
    DIAGNOSTIC_OVERRIDE,
}
