package app.camera

/**
 * 下载异常
 *
 * ## 用途
 * 用于在照片下载过程中传递错误信息
 *
 * @param error 错误信息
 */
class DownloadException(val error: GalleryTopBarContent) : Exception(error.message)
