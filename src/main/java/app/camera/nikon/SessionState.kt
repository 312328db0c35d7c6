package app.camera.nikon

/**
 * Nikon 会话（实时取景/事件）生命周期状态。
 */
enum class SessionState {
    STARTING,
    STARTED,
    ACTIVE,
    PAUSED,
    STOP,
}
