package app.transfer3

/**
 * 照片区的显示方式：正常网格，读取相册时的行内进度，或合并缓存时的阻塞进度。
 */
sealed interface DisplayMode {
    data object Full : DisplayMode

    data object Inline : DisplayMode

    data object BlockingProgress : DisplayMode
}
