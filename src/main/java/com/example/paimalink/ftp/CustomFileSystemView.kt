package com.example.paimalink.ftp


import app.transfer3.PhotoCacheManager
import java.io.File
import org.apache.ftpserver.ftplet.FileSystemView
import org.apache.ftpserver.ftplet.FtpFile

/**
 * 自定义文件系统视图
 *
 * 实现 FTP 协议要求的文件系统查看接口，
 * 管理当前工作目录的导航和文件路径解析。
 *
 * @property uploadDir 文件存储根目录，作为 FTP 客户端看到的根路径
 * @property photoCacheManager 照片缓存管理器
 * @property onFileUploaded 文件上传完成回调
 */
class CustomFileSystemView(
    private val uploadDir: File,
    private val photoCacheManager: PhotoCacheManager,
    private val onFileUploaded: (String) -> Unit
) : FileSystemView {

    /**
     * Only ever set from resolvePath results, so it is always uploadDir or a directory below it;
     * resolvePath relies on this to strip the uploadDir prefix.
     */
    private var workingDir: File = uploadDir

    /**
     * 切换当前工作目录
     *
     * 支持绝对路径（以 "/" 开头）和相对路径。
     * 绝对路径相对于 uploadDir，相对路径相对于当前工作目录。
     *
     * @param dir 目标目录路径
     * @return 切换是否成功
     */
    override fun changeWorkingDirectory(dir: String): Boolean {
        val newDir = resolvePath(dir)

        // A path that does not exist or names a file leaves workingDir unchanged.
        return if (newDir.exists() && newDir.isDirectory) {
            workingDir = newDir
            true
        } else {
            false
        }
    }

    /**
     * 释放文件系统视图资源
     *
     * 当前实现为空操作，仅为满足接口要求。
     */
    override fun dispose() {
    }

    /**
     * 根据路径获取文件对象
     *
     * @param file 文件路径
     * @return FtpFile 对象
     */
    override fun getFile(file: String): FtpFile {
        val target = resolvePath(file)
        return CustomFtpFile(target, uploadDir, photoCacheManager, onFileUploaded)
    }

    /**
     * 将 FTP 路径解析为 uploadDir 下的文件
     *
     * 绝对路径相对于 uploadDir，相对路径相对于当前工作目录；
     * "." 与 ".." 按段归一化，".." 不会越过 uploadDir。
     */
    private fun resolvePath(path: String): File {
        val combined = if (path.startsWith("/")) {
            path
        } else {
            // Turns workingDir back into an FTP path by dropping the uploadDir prefix, e.g. root
            // /data/ftp with workingDir /data/ftp/a gives "/a", then "/a/b.jpg" for "b.jpg".
            workingDir.absolutePath.substring(uploadDir.absolutePath.length) + "/" + path
        }
        val segments = ArrayList<String>()
        // Splits on both '/' and the platform separator; ".." at the top is dropped, so "/../x"
        // resolves to uploadDir/x.
        for (segment in combined.split('/', File.separatorChar)) {
            when (segment) {
                "", "." -> {}
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
                else -> segments.add(segment)
            }
        }
        return if (segments.isEmpty()) {
            uploadDir
        } else {
            File(uploadDir, segments.joinToString(File.separator))
        }
    }

    /**
     * 获取主目录
     *
     * @return uploadDir 对应的 FtpFile
     */
    override fun getHomeDirectory(): FtpFile {
        return CustomFtpFile(uploadDir, uploadDir, photoCacheManager, onFileUploaded)
    }

    /**
     * 获取当前工作目录
     *
     * @return workingDir 对应的 FtpFile
     */
    override fun getWorkingDirectory(): FtpFile {
        return CustomFtpFile(workingDir, uploadDir, photoCacheManager, onFileUploaded)
    }

    /**
     * 文件系统是否支持随机访问
     *
     * @return 总是返回 true
     */
    override fun isRandomAccessible(): Boolean {
        return true
    }
}
