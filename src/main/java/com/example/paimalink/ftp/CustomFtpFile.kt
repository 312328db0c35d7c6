package com.example.paimalink.ftp


import app.transfer3.PhotoCacheManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import org.apache.ftpserver.ftplet.FtpFile

/**
 * 自定义 FTP 文件实现
 *
 * 包装 java.io.File 对象，实现 FTP 协议要求的文件接口。
 * 在写入文件时使用 [MonitoredOutputStream] 包装输出流。
 *
 * @property file 实际的文件对象
 * @property rootDir 文件存储根目录（用于计算相对路径）
 * @property photoCacheManager 照片缓存管理器
 * @property onFileUploaded 文件上传完成回调
 */
class CustomFtpFile(
    private val file: File,
    private val rootDir: File,
    private val photoCacheManager: PhotoCacheManager,
    private val onFileUploaded: (String) -> Unit
) : FtpFile {

    companion object {
        private const val TAG = "CustomFtpFile"
    }

    /**
     * 创建文件输入流，用于读取文件内容
     *
     * @param offset 从文件的哪个位置开始读取（字节偏移量）
     * @return 文件输入流
     */
    override fun createInputStream(offset: Long): InputStream {
        val fis = FileInputStream(file)
        // Zero or negative offsets read from the start of the file.
        if (offset > 0) {
            fis.skip(offset)
        }
        return fis
    }

    /**
     * 创建文件输出流，用于写入文件（带上传监听）
     *
     * 返回 [MonitoredOutputStream] 包装的输出流。
     *
     * @param offset 从文件的哪个位置开始写入（字节偏移量）
     * @return 带监听功能的文件输出流
     */
    override fun createOutputStream(offset: Long): OutputStream {
        // Missing parent directories are created first so uploads into new subpaths can be opened.
        if (!file.parentFile?.exists()!!) {
            file.parentFile?.mkdirs()
        }
        // Any positive offset cuts the file to that length and appends from there; offset 0 truncates it.
        val fos = FileOutputStream(file, offset > 0)
        if (offset > 0) {
            fos.channel.truncate(offset)
        }
        // The wrapper receives the file, cache manager and callback along with the raw stream.
        return MonitoredOutputStream(fos, file, photoCacheManager, onFileUploaded)
    }

    /**
     * 删除文件
     *
     * @return 删除是否成功
     */
    override fun delete(): Boolean {
        return file.delete()
    }

    /**
     * 检查文件是否存在
     *
     * @return 文件是否存在
     */
    override fun doesExist(): Boolean {
        return file.exists()
    }

    /**
     * 获取文件的绝对路径（相对于存储根目录）
     *
     * @return 相对路径字符串，根目录返回 "/"
     */
    override fun getAbsolutePath(): String {
        val rootPath = file.absolutePath
        // Strips the root prefix, e.g. root /data/ftp and file /data/ftp/a/b.jpg give "/a/b.jpg";
        // the root itself leaves an empty string, which becomes "/".
        var ftpPath = rootPath.substring(rootDir.absolutePath.length)
        if (ftpPath.isEmpty()) {
            ftpPath = "/"
        }
        return ftpPath
    }

    /**
     * 获取所属组名
     *
     * @return 固定返回 "pmp"
     */
    override fun getGroupName(): String {
        return "pmp"
    }

    /**
     * 获取最后修改时间
     *
     * @return 最后修改时间（毫秒时间戳）
     */
    override fun getLastModified(): Long {
        return file.lastModified()
    }

    /**
     * 获取硬链接数量
     *
     * @return 固定返回 1
     */
    override fun getLinkCount(): Int {
        return 1
    }

    /**
     * 获取文件名
     *
     * @return 文件名
     */
    override fun getName(): String {
        return file.name
    }

    /**
     * 获取所有者用户名
     *
     * @return 固定返回 "pmp"
     */
    override fun getOwnerName(): String {
        return "pmp"
    }

    /**
     * 获取文件大小
     *
     * @return 文件大小（字节）
     */
    override fun getSize(): Long {
        return file.length()
    }

    /**
     * 检查是否为目录
     *
     * @return 是否为目录
     */
    override fun isDirectory(): Boolean {
        return file.isDirectory
    }

    /**
     * 检查是否为普通文件
     *
     * @return 是否为普通文件
     */
    override fun isFile(): Boolean {
        return file.isFile
    }

    /**
     * 检查文件是否被隐藏
     *
     * @return 是否隐藏
     */
    override fun isHidden(): Boolean {
        return file.isHidden
    }

    /**
     * 检查文件是否可读
     *
     * @return 是否可读
     */
    override fun isReadable(): Boolean {
        return file.canRead()
    }

    /**
     * 检查文件是否可删除
     *
     * @return 是否可写（可写文件可删除）
     */
    override fun isRemovable(): Boolean {
        // Removal is judged by write permission on the file itself, not on its parent directory.
        return file.canWrite()
    }

    /**
     * 检查文件是否可写
     *
     * 文件存在时检查文件本身，文件不存在时检查父目录。
     *
     * @return 是否可写
     */
    override fun isWritable(): Boolean {
        // A file not yet created counts as writable when its parent directory is writable, so
        // uploads of new files can pass this check.
        return if (file.exists()) {
            file.canWrite()
        } else {
            file.parentFile?.canWrite() ?: false
        }
    }

    /**
     * 列出目录下的所有文件
     *
     * @return 子文件列表，非目录返回空列表
     */
    override fun listFiles(): List<FtpFile> {
        if (!file.isDirectory) {
            return emptyList()
        }
        // File.listFiles returns null on an I/O error; that case is reported as an empty listing.
        val children = file.listFiles() ?: return emptyList()
        // Children keep the same rootDir so their paths stay relative to the same FTP root.
        return children.map { CustomFtpFile(it, rootDir, photoCacheManager, onFileUploaded) }
    }

    /**
     * 创建目录
     *
     * @return 创建是否成功
     */
    override fun mkdir(): Boolean {
        // mkdirs also creates missing parents and returns false when the directory already exists.
        return file.mkdirs()
    }

    /**
     * 移动文件到目标路径
     *
     * @param destination 目标 FtpFile（必须是 CustomFtpFile 类型）
     * @return 移动是否成功
     */
    override fun move(destination: FtpFile): Boolean {
        if (destination is CustomFtpFile) {
            // Only a CustomFtpFile exposes a File to rename to; the renameTo result is returned
            // unchanged.
            return file.renameTo(destination.file)
        }
        return false
    }

    /**
     * 设置最后修改时间
     *
     * @param time 时间戳（毫秒）
     * @return 设置是否成功
     */
    override fun setLastModified(time: Long): Boolean {
        return file.setLastModified(time)
    }

    /**
     * 获取实际的物理 File 对象
     *
     * @return 内部持有的 File 对象
     */
    override fun getPhysicalFile(): File {
        return file
    }
}
