package app.pages

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.camera.PhotoInfo
import app.transfer3.PtpUtils
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取最新拍摄的照片
 * 遍历所有照片句柄，找到最新的未处理的JPEG照片并下载
 * 跳过RAW格式照片，只处理JPEG格式
 *
 * @return 解码后的Bitmap，如果失败则返回null
 */
suspend fun LiveViewController.fetchLatestPhoto(): Bitmap? {
    try {
        FileLogger.i("PrivaRioCameraController", "📥 开始获取最新照片...")
        val photoHandles = cameraSession.fetchPhotoHandles()
        FileLogger.i("PrivaRioCameraController", "📸 获取到 ${photoHandles.size} 个照片句柄")

        if (photoHandles.isNotEmpty()) {
            // 从最新的照片开始遍历，找到第一个未处理的JPEG照片
            for (i in photoHandles.indices.reversed()) {
                val photoHandle = photoHandles[i]

                // 检查是否已经处理过这个句柄
                val alreadyProcessed = synchronized(pendingFrames) {
                    pendingFrames.contains(photoHandle)
                }

                // Handles enter pendingFrames only after a successful decode. RAW, undownloadable
                // or undecodable photos are therefore checked again on every call.
                if (alreadyProcessed) {
                    FileLogger.i("PrivaRioCameraController", "⏭️ 跳过已处理的照片句柄: $photoHandle")
                    continue
                }

                try {
                    // 获取照片信息
                    val latestSession = cameraSession.getActiveSessionOrNull(photoHandle)

                    // A null session skips this handle without logging.
                    latestSession?.let { photoSession ->
                        FileLogger.i(
                            "PrivaRioCameraController",
                            "📸 照片: ${photoSession.filename}, 格式: ${PtpUtils.formatName(photoSession.format)}, Handle: $photoHandle"
                        )

                        if (photoSession.isRawImage()) {
                            FileLogger.i("PrivaRioCameraController", "⏭️ 跳过RAW格式照片: ${photoSession.filename}")
                            // This leaves only the let block, so the loop moves on to the next
                            // older handle.
                            return@let
                        }

                        FileLogger.i("PrivaRioCameraController", "📸 下载JPEG照片: ${photoSession.filename}, Handle: $photoHandle")

                        // 在IO线程池中下载照片数据
                        val imageData = withContext(Dispatchers.IO) {
                            cameraSession.downloadObject(photoHandle)
                        }
                        if (imageData == null) {
                            FileLogger.w("PrivaRioCameraController", "⚠️ 无法下载照片数据")
                            return@let
                        }

                        // 使用BitmapFactory解码照片数据
                        FileLogger.i("PrivaRioCameraController", "📸 照片数据大小: ${imageData.size / 1024}KB")
                        // decodeByteArray returns null for data it cannot decode, which falls
                        // through to the warning below.
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.size)?.let { bitmap ->
                            FileLogger.i(
                                "PrivaRioCameraController",
                                "✅ 照片解码成功: ${bitmap.width}x${bitmap.height}, Handle: $photoHandle"
                            )

                            // 标记此句柄为已处理
                            synchronized(pendingFrames) {
                                pendingFrames.add(photoHandle)
                                FileLogger.i(
                                    "PrivaRioCameraController",
                                    "✓ 标记句柄 $photoHandle 为已处理，当前已处理数量: ${pendingFrames.size}"
                                )
                            }

                            // Because let is inline, this returns from fetchLatestPhoto itself and
                            // ends the scan at the first decoded photo.
                            return bitmap
                        } ?: run {
                            FileLogger.w("PrivaRioCameraController", "⚠️ 照片解码失败")
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one handle never stops the scan of older handles.
                    FileLogger.w("PrivaRioCameraController", "处理句柄 $photoHandle 时出错: ${e.message}")
                    // 继续处理下一个照片
                    continue
                }
            }
            FileLogger.w("PrivaRioCameraController", "未找到有效的JPEG照片（可能都已处理过）")
        } else {
            FileLogger.w("PrivaRioCameraController", "照片句柄列表为空")
        }
    } catch (e: Exception) {
        FileLogger.e("PrivaRioCameraController", "获取照片异常", e)
    }
    // Null covers an empty handle list, every handle being skipped, and any failure outside the
    // loop.
    return null
}

private val RAW_EXTENSIONS = setOf("NEF", "NRW", "CR2", "CR3", "ARW", "SRF", "SR2", "RAF", "RW2", "ORF", "DNG", "PEF")

/** RAW by the file extension. */
private fun PhotoInfo.isRawImage(): Boolean = filename.substringAfterLast('.', "").uppercase() in RAW_EXTENSIONS
