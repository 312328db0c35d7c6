package app.camera3

/**
 * 照片列表读取的结果类型：成功、被取消（保留现有九宫格）、相机连接中断、读取协议失败。
 */
enum class LoadErrorType {
    SUCCESS,
    CANCELLED,
    TRANSPORT_LOST,
    PROTOCOL_FAILURE,
}
