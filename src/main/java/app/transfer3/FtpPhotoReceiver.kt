/*
 * Collects batches of strings reported by the FTP server and runs them through
 * FtpPhotoReceiveCoroutine, which returns grid items plus a count of skipped corrupt files. Only
 * unseen photos are then merged into the shared grid state. Duplicates are removed twice: first
 * within the batch by name and capture second, then against the grid by name and
 * PhotoKeyUtils.isCloseInTime. New items go to the front of the grid. When both the auto-transfer
 * switch and the readiness state are true, they are also enqueued on the IO dispatcher. The
 * server's received-photo record is cleared after each batch.
 */
package app.transfer3

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import app.camera3.UploadQueueManager
import app.nortedor.FtpPhotoEnqueueTask
import app.nortedor.FtpPhotoHandlerContext
import app.nortedor.FtpPhotoReceiveCoroutine
import com.example.paimalink.ftp.FtpServerManager
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoKeyUtils
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap

// 处理 FTP 接收到的照片：去重后加入网格，并按设置自动加入传输队列
class FtpPhotoReceiver(
    val context: FtpPhotoHandlerContext,
    val ftpServer: FtpServerManager,
    val transferQueue: UploadQueueManager,
    val preferences: SharedPreferences, val photosState: MutableState<List<GridPhotoItem>>,
    val gridState: UsbCameraSession, val autoTransferState: MutableState<Boolean>,
    val transferReadyState: State<Boolean>
) : FlowCollector<Set<String>> {
    /**
     * 方法作用：处理一批 FTP 新照片，去除重复项后追加到网格，满足条件时自动入队传输，最后清除接收记录
     */
    override suspend fun emit(value: Set<String>) {
        // 日志：FTP接收到新照片数量
        FileLogger.i("TransferActivity", "FTP接收到 ${value.size} 张新照片")
        val list = value.toList()
        val skipCorruptedPhotos = ftpServer.skipCorruptedPhotos
        val b = context
        val a =
            FtpPhotoReceiveCoroutine().receive(list, b, skipCorruptedPhotos)
        val c = a
        val e3 = preferences
        val f = photosState
        val a1 = c.photos
        // Snapshot of the grid taken before merging; photos that share a filename collect all
        // their capture times under one key.
        val existingPhotos = (f.value as List<GridPhotoItem>)
        // 按文件名分组网格中已有照片的拍摄时间
        val map = LinkedHashMap<String, MutableList<Long>>()
        for (j1 in existingPhotos) {
            val b1 = j1.filename
            var o1 = map[b1]
            if (o1 == null) {
                o1 = ArrayList()
                map[b1] = o1
            }
            o1.add(j1.captureDate)
        }
        val set1 =
            HashSet<Pair<String, Long>>()
        val list2 = ArrayList<GridPhotoItem>()

        for (o1 in a1) {
            val b1 = o1.filename
            // Dividing the capture time by 1000 groups it into whole seconds. For the same name,
            // times 5400 and 5900 both give key 5, so the second one is dropped, while 6100 gives
            // 6 and is kept.
            val l = o1.captureDate / 1000
            if (set1.add(Pair(b1, l))) { // 同名且同一秒拍摄的照片只保留一张
                list2.add(o1)
            }
        }
        // 跳过与网格中已有照片同名且拍摄时间相符的照片
        val list1 = ArrayList<GridPhotoItem>()

        val size = list2.size
        var i1 = 0
        l3@ while (i1 < size) {
            val o1 =
                list2[i1]
            i1++
            val list3 =
                map.get(o1.filename)
            // A single existing entry with the same filename that is close in time is enough to
            // skip the photo through continue@l3.
            if (list3 != null && list3.isNotEmpty()) {
                val it = list3.iterator()
                while (it.hasNext()) {
                    val longValue = (it.next() as Number).toLong()
                    if (PhotoKeyUtils.isCloseInTime(
                            longValue,
                            o1.captureDate
                        )
                    ) {
                        continue@l3
                    }
                }
            }
            list1.add(o1)
        }
        if (list1.isNotEmpty()) {
            // 将新照片放在已有列表之前更新网格
            refreshLumixGalleryItems(gridState, f, list1 + f.value)
            FileLogger.i("TransferActivity", "✓ 添加了 ${list1.size} 张 FTP 照片到网格")
            // 检查自动传输开关和传输是否就绪
            if (autoTransferState.value && transferReadyState.value) {
                val b1 = this.context
                val d2 = transferQueue
                // The compression level falls back to 10 and star transfer to false when the
                // preferences hold no value.
                val i2 = e3.getInt("transfer_compression_level", 10)
                val z = e3.getBoolean("star_transfer_enabled", false)
                val d1 = list1
                val intValue =
                    withContext(Dispatchers.IO) { FtpPhotoEnqueueTask(list1, b1, d2, i2, z).enqueue() }
                FileLogger.i("TransferActivity", "[自动传输] FTP 照片自动入队: $intValue/${d1.size}")
            }
        }
        // Runs after every batch, including one where nothing was added. It is skipped when the
        // context has no FTP server manager. An exception from the enqueue step leaves emit before
        // it reaches this call.
        this.context.ftpServerManager?.clearReceivedPhotos()
        FileLogger.i("FTPPhotoReceptionHandler", "已清除 FTP 接收照片记录")
        val skippedCount =
            c.skippedCount
        if (skippedCount > 0) {
            FileLogger.i("TransferActivity", "跳过了 $skippedCount 张损坏的 FTP 照片")
        }
    }
}
