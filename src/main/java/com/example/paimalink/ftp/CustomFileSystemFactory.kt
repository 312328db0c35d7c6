package com.example.paimalink.ftp


import app.transfer3.PhotoCacheManager
import java.io.File
import org.apache.ftpserver.ftplet.FileSystemFactory
import org.apache.ftpserver.ftplet.FileSystemView
import org.apache.ftpserver.ftplet.User

/**
 * 自定义文件系统工厂
 *
 * 为每个 FTP 用户创建 [CustomFileSystemView] 实例，
 * 注入存储根目录、缓存管理器和文件上传回调。
 *
 * @property uploadDir 文件存储根目录
 * @property photoCacheManager 照片缓存管理器
 * @property onFileUploaded 文件上传完成回调
 */
class CustomFileSystemFactory(
    private val uploadDir: File,
    private val photoCacheManager: PhotoCacheManager,
    private val onFileUploaded: (String) -> Unit
) : FileSystemFactory {

    /**
     * 为用户创建自定义的文件系统视图
     *
     * @param user FTP 用户
     * @return 自定义的 [CustomFileSystemView] 实例
     */
    override fun createFileSystemView(user: User): FileSystemView {
        // Each call builds a new view, so every user session starts at uploadDir with its own
        // working directory, while the cache manager and callback are shared by all views.
        return CustomFileSystemView(uploadDir, photoCacheManager, onFileUploaded)
    }
}
