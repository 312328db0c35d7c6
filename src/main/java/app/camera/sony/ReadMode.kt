package app.camera.sony

/**
 * Sony 资源读取方式：缩略图、浏览用大图或原图。
 */
enum class ReadMode {
    THUMBNAIL,
    BROWSER_IMAGE,
    ORIGINAL,
}
