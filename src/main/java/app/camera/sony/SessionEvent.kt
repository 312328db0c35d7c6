package app.camera.sony

/**
 * Sony PTP/MTP 模式切换的结局：确认、被拒或超时。
 */
sealed class SessionEvent
