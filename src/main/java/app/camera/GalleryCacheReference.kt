/*
 * Wraps bound method calls as two-argument functions. The FunctionReferenceImpl base keeps the
 * receiver together with the owner class, name and signature, and caseId picks which call invoke
 * makes on that receiver. Suspending branches (1, 2, 3 and the default) take a Continuation as
 * their second argument and start a suspend block on it. They return either the result or the
 * suspension marker. The other branches call the receiver directly and return Unit or a Boolean.
 */
package app.camera

import app.camera.cache.CameraPhotoKey
import app.camera.cache.GridPhotoItem
import app.camera.cache.CacheFileNames
import app.camera.session.MTPImportScreenUpdater
import app.camera.session.LumixCameraSession
import app.camera.session.LumixCapture
import app.camera.session.SonyCameraManager
import app.camera2.CacheSyncer
import app.camera2.CameraPhotoDescriptor
import app.camera3.MimeTypes
import app.camera3.StorageLoadingUseCase
import app.coroutine.CoroutineUtils
import app.transfer3.PtpUtils
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 绑定接收者的函数引用，通过 [caseId] 分发
 */
class GalleryCacheReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {

    /**
     * Binds markObjectRemoved on the given receiver as case 0; the receiver is cast to
     * UsbCameraSession only when invoked.
     */
    constructor(p1: Any?) : this(
        2, p1, UsbCameraSession::class.java, "markObjectRemoved",
        "markObjectRemoved\$app_release(JJ)V", 0, 0
    )

    /**
     * Case 6 is matched by no branch, so it reaches the default branch that calls
     * sonyOperationForPhoto.
     */
    constructor(p1: StorageLoadingUseCase) : this(
        2, p1, StorageLoadingUseCase::class.java, "sonyOperationForPhoto",
        "sonyOperationForPhoto\$app_release(Lcom/example/paimalink/models/GridPhotoItem;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0, 6
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            0 -> {
                // Both arguments arrive boxed; any Number is accepted and converted to Long.
                val h = (p1 as Number).toLong()
                val r = (p2 as Number).toLong()
                (receiver as UsbCameraSession).markObjectRemoved(h, r)
                Unit
            }

            1 -> {
                val items = p1 as List<*>
                val continuation = p2 as Continuation<Any?>
                val service = receiver as MimeTypes
                // 以传入的 continuation 直接执行挂起调用
                val block: suspend () -> Any? = {
                    withContext(
                        Dispatchers.IO
                    ) { service.resolve(items) }
                }
                // Runs on the caller's thread until withContext moves to IO. If the block
                // suspends, this returns COROUTINE_SUSPENDED and the continuation later receives
                // the resolved value.
                block.startCoroutineUninterceptedOrReturn(continuation)
            }

            2 -> {
                val action = p1 as (Any?, Any?) -> Any?
                val cont = p2 as Continuation<Unit>
                val session = receiver as LumixCameraSession
                // The action is wrapped in SessionTaskLambda with case 16 and handed to the
                // session's commandQueue; the caller resumes once execute returns.
                val block: suspend () -> Unit = {
                    session.commandQueue.execute(SessionTaskLambda(session, action, null, 16))
                }
                block.startCoroutineUninterceptedOrReturn(cont)
            }

            3 -> {
                val buffer = p1 as LumixCapture
                val cont = p2 as Continuation<Any?>
                val pump = receiver as MTPImportScreenUpdater
                val block: suspend () -> Any? = { pump.execute(buffer) }
                block.startCoroutineUninterceptedOrReturn(cont)
            }

            4 -> {
                val desc = p1 as CameraPhotoDescriptor
                val fromFg = p2 as Boolean
                val syncer = receiver as CacheSyncer
                // The descriptor's filename and capture time give the key this photo should end up
                // under.
                val keepKey = CacheFileNames.cacheFileName(desc.filename, desc.captureTimestamp)
                val mgr = syncer.photoCacheManager
                var restored = false
                // 描述符未被接受时直接返回 false
                if (mgr.register(desc, fromFg)) {
                    // 已缓存同名键时无需接续
                    if (!mgr.hasLegacyFallback(keepKey) && !mgr.hasEntry(keepKey)) {
                        // Candidates are other keys whose metadata passes
                        // CoroutineUtils.isCompatible; keys without metadata, and the target key
                        // itself, are skipped.
                        val compatible = mgr.keys().filter { k ->
                            if (k == keepKey) return@filter false
                            val meta = mgr.getMetadata(k) ?: return@filter false
                            CoroutineUtils.isCompatible(meta, desc, fromFg)
                        }
                        var target: String? = null
                        // A single candidate is taken as is; zero candidates leave target null, so
                        // no migration happens and only decoding is tried.
                        if (compatible.size == 1) {
                            target = compatible.single()
                        } else if (compatible.size > 1) {
                            // 多个候选时，仅当文件大小与内容全部一致才可接续
                            val allIdentical = runCatching {
                                // A missing or empty file, or any exception while reading, makes
                                // the whole group yield false. Every file is read fully into
                                // memory. Example: three identical 1200-byte files pass, but a
                                // 1199-byte file among them fails the length check.
                                val files = compatible.map { k ->
                                    mgr.getCachedFile(k)?.takeIf { f -> f.isFile && f.length() > 0 }
                                        ?: return@runCatching false
                                }
                                if (files.isEmpty() || !files.all { it.length() == files.last().length() }) {
                                    return@runCatching false
                                }
                                val contents = files.map { f -> f.inputStream().use { it.readBytes() } }
                                contents.all { it.contentEquals(contents.last()) }
                            }.getOrDefault(false)
                            if (allIdentical) {
                                // Among identical copies, the key whose metadata has the largest
                                // cameraSessionId wins; missing metadata counts as 0.
                                target = compatible.maxBy { mgr.getMetadata(it)?.cameraSessionId ?: 0L }
                            }
                        }
                        // A failed migration logs a warning and returns false at once, skipping
                        // the decode.
                        if (target != null && !mgr.migrate(target, keepKey, desc)) {
                            FileLogger.w("SonyGalleryCache", "缓存接续失败: key=$keepKey")
                            return false
                        }
                    }
                    // 从缓存解码并释放
                    val bmp = mgr.decodeBitmap(keepKey)
                    // The bitmap is recycled immediately, so success only shows that the entry
                    // decodes. restored stays false when decoding returns null or when register
                    // rejects the descriptor.
                    if (bmp != null) {
                        bmp.recycle()
                        restored = true
                    }
                }
                restored
            }

            5 -> {
                val k = p1 as CameraPhotoKey
                val cause = p2 as Exception
                (receiver as SonyCameraManager).reportThumbnailFailure(k, cause)
                Unit
            }

            else -> {
                val item = p1 as GridPhotoItem
                val continuation = p2 as Continuation<Any?>
                val useCase = receiver as StorageLoadingUseCase
                val block: suspend () -> Any? = { useCase.sonyOperationForPhoto(item) }
                // Same pattern as case 1, but without a dispatcher switch; the use case runs
                // directly on the caller's continuation.
                block.startCoroutineUninterceptedOrReturn(continuation)
            }
        }
    }
}
