package app.camera.session

import app.camera.PhotoInfo

/**
 * 单次 RAM 读取的结果。
 *
 * before = 读取前的对象；bytes = 本次读取的字节；after = 读取后的对象。
 */
data class LumixRamRead(
    val before: PhotoInfo?,
    val bytes: ByteArray? = null,
    val after: PhotoInfo? = null,
    val acknowledged: Boolean = true,
)
