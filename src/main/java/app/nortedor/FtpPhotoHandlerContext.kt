package app.nortedor

import app.transfer3.PhotoCacheManager
import com.example.paimalink.ftp.FtpServerManager

/**
 * FTP 照片接收处理所用的依赖
 *
 * @property photoCacheManager 照片缓存管理器
 * @property ftpServerManager FTP 服务器管理器
 */
class FtpPhotoHandlerContext(
    val photoCacheManager: PhotoCacheManager,
    val ftpServerManager: FtpServerManager?,
) {

}
