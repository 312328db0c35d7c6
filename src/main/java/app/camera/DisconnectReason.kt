package app.camera

/** 断开相机会话的原因，由 [UsbCameraSession.disconnect] 记录。 */
enum class DisconnectReason {
    USER_REQUEST,
    USB_DETACHED,
    TRANSPORT_DEAD,
    NIKON_USB_ERROR,
}

typealias DisconnectCause = DisconnectReason

typealias ConnectionState = DisconnectReason
