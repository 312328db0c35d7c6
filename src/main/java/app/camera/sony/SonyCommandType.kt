package app.camera.sony

import camera.ptp.Priority

/**
 * Sony 命令种类及其在命令队列中的优先级：拍摄、模式切换与实时缓冲优先，元数据分页最后。
 */
enum class SonyCommandType(val priority: Priority) {
    CAPTURE(Priority.HIGH),
    MODE_TOGGLE(Priority.HIGH),
    REALTIME_BUFFER(Priority.HIGH),
    USER_ORIGINAL(Priority.NORMAL),
    VISIBLE_THUMBNAIL(Priority.NORMAL),
    PAGE_METADATA(Priority.LOW),
}
