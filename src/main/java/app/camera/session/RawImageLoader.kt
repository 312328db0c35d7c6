/*
 * load runs one fixed sequence. It checks the session and handle, fetches ObjectInfo, asks the
 * validator, sends GetObject with a 30-second timeout, filters the reply and, only after a full
 * success, fetches ObjectInfo again. Each exit builds a LumixRamRead from whatever has been
 * gathered so far. fetchObjectInfo supplies both the before and after snapshots.
 */
package app.camera.session

import app.camera.CandidateFilter
import app.camera.PhotoInfo
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import usb.transport.UsbTransactionResult

/**
 * RAM 通知后负责抓取原图 + 读取 ObjectInfo + 复核的加载器。
 *
 * 流程：
 * 1. 会话无效或句柄越界时直接返回空结果
 * 2. 拉取 ObjectInfo，交给 validator 判断是否继续
 * 3. 发送 GetObject，响应 0xFFF3 且大小与 ObjectInfo 相符时也保留数据
 * 4. 下载成功后再次读取 ObjectInfo 复核
 *
 * @param camera 目标相机会话
 * @param handle RAM 通知携带的对象句柄
 * @param validator 判断 ObjectInfo 是否需要下载原图
 */
internal class RawImageLoader(
    private val camera: LumixCameraSession,
    private val handle: Long,
    private val validator: CandidateFilter,
) {
    suspend fun load(): LumixRamRead {
        // Only handles from 1 to 0xFFFFFFFE pass. Because of this, handle.toInt() later keeps the
        // 32-bit pattern: 0x80000000L becomes Int.MIN_VALUE with the same bits.
        if (!this.camera.vendorSession || this.camera.isTransportDead() || handle !in 1L until 0xFFFFFFFFL) {
            return LumixRamRead(before = null)
        }

        // This first fetch is not wrapped in runCatching, so anything it throws leaves load.
        val objectInfo: PhotoInfo? = fetchObjectInfo()

        // The validator is also called with a null objectInfo. If it refuses, load returns only
        // before, with no download.
        if (this.camera.closed || this.camera.isTransportDead() || !validator.invoke(objectInfo)) {
            return LumixRamRead(before = objectInfo)
        }

        // Ordinary exceptions are logged and turn into null. CancellationException and
        // non-Exception throwables are rethrown so that cancellation still propagates.
        val data: UsbTransactionResult? = runCatching {
            this.camera.transport.transaction(
                opcode = 0x1009,
                params = intArrayOf(this.handle.toInt()),
                expectData = true,
                timeoutMs = 30000,
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException || throwable !is Exception) throw throwable
            FileLogger.w(
                "Lumix",
                "Lumix RAM 原图读取失败: handle=${handle}",
                throwable,
            )
            null
        }

        // Data is kept only if it is non-empty and either isOk is true, or the code is 0xFFF3 with
        // a known objectInfo whose size is unknown (<= 0) or matches exactly. For example, with a
        // size of 5,000,000, receiving 5,000,000 bytes keeps the data, while receiving 4,999,000
        // bytes leaves downloadedData null.
        val responsePayload = data?.takeIf {
            it.data?.isNotEmpty() == true && (
                it.isOk || (
                    it.responseCode == 0xFFF3 &&
                        objectInfo != null &&
                        (objectInfo.size <= 0L || objectInfo.size == it.data?.size?.toLong())
                    )
                )
        }
        // Only isOk sets this flag. A payload kept via 0xFFF3 still takes the early return with
        // reloadInfo null.
        val acceptedResponseOk: Boolean = data?.isOk == true
        val downloadedData = responsePayload?.data

        // 未拿到数据、GetObject 未成功或会话已失效时，直接返回已抓取的 data/objectInfo。
        if (downloadedData == null || !acceptedResponseOk || this.camera.closed || this.camera.isTransportDead()) {
            return LumixRamRead(
                before = objectInfo,
                bytes = downloadedData,
                after = null,
                acknowledged = acceptedResponseOk,
            )
        }

        // A failed re-check does not discard the downloaded bytes. Only after becomes null.
        val reloadInfo: PhotoInfo? = runCatching {
            fetchObjectInfo()
        }.getOrElse { throwable ->
            if (throwable is CancellationException || throwable !is Exception) throw throwable
            FileLogger.w(
                "Lumix",
                "Lumix RAM 原图已接收，复核对象信息失败: handle=${handle}",
                throwable,
            )
            null
        }

        // This result is reached only when the download succeeded and the session is still open
        // with a live transport.
        return LumixRamRead(
            before = objectInfo,
            bytes = downloadedData,
            after = reloadInfo,
            acknowledged = acceptedResponseOk,
        )
    }

    /** GetObjectInfo of [handle] (the session's serialized read) as a PhotoInfo. */
    private suspend fun fetchObjectInfo(): PhotoInfo? = camera.fetchObjectInfoAsync(handle)?.let {
        // The fourth and fifth PhotoInfo arguments are always 0L and null here.
        PhotoInfo(handle, it.name, it.size, 0L, null, format = it.formatCode, storageId = it.storageId)
    }
}
