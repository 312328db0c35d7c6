package app.camera2

/**
 * 相机照片库的加载状态。
 */
enum class LibraryStatus {
    DISCOVERING_CAPABILITIES,
    SWITCHING_TO_LIBRARY,
    LOADING_INITIAL_LIBRARY,
    LOADING_MORE,
    READY,
    RECOVERABLE_ERROR,
    LIBRARY_UNAVAILABLE,
}
