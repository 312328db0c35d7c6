/*
 * Bundles five coroutine bodies into one suspend function object, and kind picks which one runs
 * when it is invoked. Kind 0 runs a fling step on the object in subject. Kind 1 queues a USB
 * object by its handle and waits for it. Kind 2 keeps sending a live-view command while a session
 * generation holds. Kind 3 processes a photo record, and any other kind loads a tile map. The four
 * fields carry that body's inputs, and each branch casts them to its own types.
 */
package app.privario.zoom

import app.camera.ConnectionFilter
import app.camera.UsbCameraSession

import com.example.paimalink.util.FileLogger

import app.ui.transfer.UiActionHandler

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import app.camera.session.NikonCameraManager
import app.camera.session.LiveViewCommand

import app.camera3.CameraEventUseCase

import app.camera.cache.PhotoRecord
import app.camera.cache.PhotoRecords

import app.transfer3.PtpUtils

/**
 * 合并多个挂起任务的类，kind 决定执行哪一段逻辑。
 */
class SuspendTask(
    @JvmField val target: Any?,
    @JvmField val subject: Any?,
    @JvmField val value: Long,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Kind 0 keeps the core in subject, the velocity in value and the map in extra, and leaves
     * target null.
     */
    constructor(core: w, velocity: Long, extras: Map<*, *>) : this(null, core, velocity, extras, 0)

    /**
     * Kind 1 keeps the handle in value and the session in extra; the other two references stay
     * null.
     */
    constructor(handle: Long, session: UsbCameraSession) : this(null, null, handle, session, 1)

    /**
     * Kind 2 does not read value, so it is set to 0L.
     */
    constructor(manager: NikonCameraManager, command: LiveViewCommand) : this(null, manager, 0L, command, 2)

    /**
     * The result depends on kind: Boolean for 0, the awaited value or null for 1, Unit for 2 and
     * the default, and an Int or null for 3. A field whose type does not fit the kind throws
     * ClassCastException.
     */
    override suspend fun invoke(p1: CoroutineScope): Any? {
        return when (kind) {
            0 -> {
            val core = subject as w
            // Both checks return false before f(16) is called, so no reset is needed on these
            // paths.
            if (!PtpUtils.isNotEmpty(core.d)) return false
            if (!PtpUtils.isNotEmpty(core.e_2)) return false

            core.g("fling")
            core.f(16)
            // The finally block runs f(0) even when a call throws or the coroutine is cancelled,
            // which undoes the f(16) set above.
            try {
                // Size and transform are read once, so both Debug callbacks and b.a receive the
                // same values.
                val containerSize = core.o_2.b
                val transform = core.A
                core.a_3.a(z3.e.Debug, l_2(core, containerSize, transform, value, 0))
                core.b.a(containerSize, value, extra as Map<*, *>, m_2(core, value, containerSize))
                core.a_3.a(z3.e.Debug, n_2(core, transform, value, 0))
            } finally {
                core.f(0)
            }
            true
        }

            1 -> {
            val session = extra as UsbCameraSession
            val handle = value

            // Handles -1 and 0 are rejected before the connection is touched.
            if (handle == -1L || handle == 0L) {
                FileLogger.w(session.tag, "⚠️ 无效的对象句柄: $handle")
                return null
            }

            val connection = session.connection ?: return null
            // 连接已变化或句柄已处理过时不再继续
            if (connection !== session.awaitConnection() || UsbCameraSession.isKnownHandle(handle, connection)) {
                return null
            }
            // The queue key comes from the handle; for example, handle 42 gives "legacy-h42".
            val key = "legacy-h$handle"
            val size = (session.queryObjectSize(handle, connection) as Number).toLong()
            val deferred = UsbCameraSession.enqueueObject(session, key, handle, size, connection) as Deferred<*>
            // The coroutine suspends until the queued object finishes, and the deferred's result
            // becomes kind 1's result; a failed deferred rethrows here.
            deferred.await()
        }

            2 -> {
            val manager = subject as NikonCameraManager
            val command = extra as LiveViewCommand
            // The generation is captured once, so the loop ends as soon as the manager moves to a
            // new one.
            val generation = manager.generation
            // 每 42ms 检查一次，直到协程结束或会话改变
            while (p1.isActive && manager.lifecycle.b && manager.generation == generation) {
                val lifecycle = manager.lifecycle
                // compareAndSet lets only one send through while frameRequested is false; this
                // loop sends nothing more until the flag is cleared again.
                if ((lifecycle.a_3 == h2.r_2.STARTED || lifecycle.a_3 == h2.r_2.RESUMED) &&
                    manager.frameRequested.compareAndSet(false, true)
                ) {
                    manager.commandSender().send(command)
                }
                // delay is cancellable, so cancelling the scope can also end the loop by throwing
                // CancellationException here.
                delay(42L)
            }
            Unit
        }

            3 -> {
            val photo = target as PhotoRecord
            val eventUseCase = subject as CameraEventUseCase
            val key = PhotoRecords.keyOf(photo)
            // A positive size on the photo wins. Otherwise the metadata store is looked up by key,
            // and a missing or non-positive size stays null.
            var knownSize: Long? = photo.size.takeIf { it > 0L }
            if (knownSize == null) {
                knownSize = eventUseCase.metadataStore.find(key)?.size?.takeIf { it > 0L }
            }
            val result = (eventUseCase.processPhoto(value, knownSize, photo.name, photo, key, photo.modified) as Number).toInt()
            if (photo.thumbnail != null) {
                // The entry is recorded only for photos that have a thumbnail, and this happens
                // whatever processPhoto returned.
                eventUseCase.session.recordEntry(PhotoRecords.toEntry(photo))
            }
            val filter = extra as ConnectionFilter
            // The filter is checked after processing, so a rejected connection or a negative
            // result still leaves the work done but yields null.
            if (result < 0 || !filter.accepts(eventUseCase.session.connection)) null else result
        }

            else -> {
            val tileManager = target as y3.l_2
            val imageSource = subject as x3.l_2
            val caller = extra as String
            val result = x6.k.m(tileManager.a, imageSource, value, tileManager.t)
            // A CancellationException failure skips this branch, and getOrThrow below rethrows it.
            if (result.isFailure && result.exceptionOrNull() !is CancellationException) {
                tileManager.a.a(z3.e.Debug, UiActionHandler(tileManager, caller, result, imageSource))
            } else {
                val tileMap = result.getOrThrow() as y3.n_2
                val imageInfo = tileMap.h
                // The image info and tile map are stored before d and g are called with the same
                // caller.
                tileManager.u_2 = imageInfo
                tileManager.h = tileMap
                tileManager.c.z(imageInfo.a)
                tileManager.a.a(z3.e.Debug, y3.d_2(tileManager, caller, value, imageInfo, imageSource))
                tileManager.d(caller)
                tileManager.g(caller)
            }
            Unit
        }

        }
    }
}
