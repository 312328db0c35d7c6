package app.camera

/**
 * Why a camera photo read gave no bytes (carried by DownloadException, Failed and FailureResult);
 * the photo card tells the reconnect states apart from other errors.
 */
abstract class GalleryTopBarContent(val message: String)

/** The read was dropped because the camera it belonged to is gone or closing. */
object ClearCacheWork : GalleryTopBarContent("相机已切换，下载已取消")

/** The camera is still connecting. */
object ConnectingState : GalleryTopBarContent("相机连接中")

/** The camera is reconnecting. */
object ReconnectingState : GalleryTopBarContent("相机重连中")
