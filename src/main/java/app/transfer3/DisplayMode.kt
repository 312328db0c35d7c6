package app.transfer3

/**
 * 照片区的显示方式：正常网格，或合并缓存时的阻塞进度。
 */
sealed interface DisplayMode {
    data object Full : DisplayMode

    data object BlockingProgress : DisplayMode
}
