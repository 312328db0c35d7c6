package app.photo.util

/**
 * 从 Uri 取得的文件名（PhotoUtils.extractFileName）：完整文件名及按最后一个点拆出的主名和扩展名。
 */
data class FilenameInfo(val fullName: String, val nameWithoutExtension: String, val extension: String)
