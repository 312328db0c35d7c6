package app.download

import app.camera3.UpdateInfo

/**
 * 更新检查与 APK 下载的状态：Idle、Paused（等待网络）、Downloading、Completed 以及下列状态。
 */
abstract class DownloadState

/** 下载完成，label 为 APK 文件路径。 */
data class DownloadComplete(val label: String) : DownloadState()

data class DownloadError(val message: String) : DownloadState()

data class UpdateCheckError(val message: String) : DownloadState()

/** 服务器有比当前更新的版本。 */
data class UpdateReady(val info: UpdateInfo) : DownloadState()
