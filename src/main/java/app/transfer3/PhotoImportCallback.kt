/*
 * Handles results from the photo pickers. Each URI is read fully into memory and passed to
 * extractPhotoInfo, and the successful results go to onPhotosImported in one batch. Failures are
 * logged and reported through postToUiThread rather than thrown.
 */
package app.transfer3

import android.net.Uri
import app.camera3.ImportedPhotoInfo
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger

// Callback from photo selection launcher
fun onPhotosSelected(activity: TransferActivity, uris: List<Uri>) {
    // An empty selection does nothing, and no message is posted.
    if (uris.isNotEmpty()) {
        val photoImportManager = activity.photoImportManager
        try {
            FileLogger.i("PhotoImportManager", "开始处理批量导入的照片，共 ${uris.size} 张")
            val importedPhotos = ArrayList<ImportedPhotoInfo>()
            var index = 0
            var failedCount = 0
            var successCount = 0
            // Each URI has its own try, so one unreadable photo is counted as failed and the loop
            // goes on; index is 1-based for the log.
            for (uri in uris) {
                index++
                try {
                    val bytes = photoImportManager.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    // A null stream and a null extractPhotoInfo result both count as failures.
                    val info = bytes?.let { photoImportManager.extractPhotoInfo(uri, it) }
                    if (info != null) {
                        importedPhotos.add(info)
                        successCount++
                        FileLogger.i(
                            "PhotoImportManager",
                            "照片 $index/${uris.size} 读取成功: ${info.size} 字节, 文件名: ${info.fileName}"
                        )
                    } else {
                        failedCount++
                        FileLogger.e("PhotoImportManager", "照片 $index/${uris.size} 无法读取或提取信息")
                    }
                } catch (e: Exception) {
                    failedCount++
                    FileLogger.e("PhotoImportManager", "照片 $index/${uris.size} 处理失败", e)
                }
            }
            // With 5 URIs and 1 failure, the callback gets 4 items and the message reports 4
            // imported and 1 failed. The message is posted even when onPhotosImported is null.
            if (importedPhotos.isNotEmpty()) {
                photoImportManager.onPhotosImported?.invoke(importedPhotos)
                photoImportManager.postToUiThread(
                    if (failedCount > 0) "成功导入 $successCount 张照片，失败 $failedCount 张"
                    else "成功导入 $successCount 张照片"
                )
            } else {
                photoImportManager.postToUiThread("所有照片导入失败")
            }
        } catch (e: Exception) {
            FileLogger.e("PhotoImportManager", "批量处理导入照片失败", e)
            photoImportManager.postToUiThread("照片导入失败: ${e.message}")
        }
    }
}

// Callback with the result for the pending single photo
fun onPhotoCaptured(activity: TransferActivity, success: Boolean) {
    // Nothing happens when the capture failed or no pending URI is set.
    if (success) {
        val photoImportManager = activity.photoImportManager
        val uri = photoImportManager.pendingCameraUri
        if (uri != null) {
            try {
                FileLogger.i("PhotoImportManager", "开始处理单张导入的照片: $uri")
                val bytes = photoImportManager.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                val info = bytes?.let { photoImportManager.extractPhotoInfo(uri, it) }
                if (info != null) {
                    FileLogger.i("PhotoImportManager", "照片读取成功: ${info.size} 字节, 文件名: ${info.fileName}")
                    photoImportManager.onPhotosImported?.invoke(listOf(info))
                    // A successful single capture returns without posting a message, unlike the
                    // batch path.
                    return
                }
                FileLogger.e("PhotoImportManager", "无法读取照片数据或提取文件名")
                photoImportManager.postToUiThread("照片导入失败")
            } catch (e: Exception) {
                FileLogger.e("PhotoImportManager", "处理导入照片失败", e)
                photoImportManager.postToUiThread("照片导入失败: ${e.message}")
            }
        }
    }
}
