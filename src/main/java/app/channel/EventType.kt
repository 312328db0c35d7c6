package app.channel

/**
 * 相机事件类型，由各品牌会话的事件轮询解析后经 EventChannel 分发。
 */
enum class EventType {
    OBJECT_ADDED,
    OBJECT_REMOVED,
    OBJECT_INFO_CHANGED,
    STORAGE_CHANGED,
    CAPTURE_COMPLETE,
    DEVICE_STATUS_CHANGED,
    PHOTO_RATED,
    PHOTO_UNRATED,
    DETACHED,
    USB_RECOVERY_FAILED,
}
