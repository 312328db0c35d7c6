package app.camera3

/**
 * 照片加载方式：快速（只加载最新的 quick_load_photo_count 张）或全部。
 */
enum class LoadMode {
    QUICK,
    FULL,
}
