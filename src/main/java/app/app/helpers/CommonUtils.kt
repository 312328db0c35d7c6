/*
 * A grab-bag of static helpers in the companion object, with no shared flow between most of them:
 * Gson document parsing, OkHttp header merging and protocol names, certificate pin strings,
 * coroutine-context element helpers, overflow-aware Duration subtraction, and file-path root
 * splitting. Camera-facing helpers read PTP arrays, send a vendor PTP command, and poll live-view
 * frames with guaranteed cleanup. loadMetadata runs a multi-step check that a newly captured photo
 * was downloaded completely and consistently, and calls isSessionCurrent between steps.
 * hasUsbPermission gates startKeepAlive, so the foreground service starts only once a camera's PTP
 * interface is authorised. The Suppress annotation lets the file reference internal
 * standard-library types such as FilePathComponents and SetBuilder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.helpers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.geometry.Rect as FloatRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera3.HandleFingerprint
import app.camera.CameraBrand
import app.camera.CompositeLambda
import app.camera.DispatchLambda
import app.camera.FoldOperation
import app.camera.PhotoInfo
import app.channel.CommandChannel
import com.example.paimalink.TransferActivity
import com.example.paimalink.service.KeepAliveService
import com.example.paimalink.ui.screen.ButtonContentLambda
import com.github.panpf.zoomimage.util.format
import com.google.firebase.components.ComponentContainer
import com.google.firebase.inject.Provider
import com.example.paimalink.util.FileLogger
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Streams
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.camera4.FrameMatcher
import app.camera.cache.PhotoMetadata
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.internal.addHeaderLenient
import org.json.JSONObject
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec
import camera.ptp.Access
import camera.ptp.Success
import app.camera.session.CameraManager
import app.camera.session.CollectEventCodesSuspend
import app.camera.session.LumixTarget
import app.camera.session.LumixCameraSession
import app.ui.transfer.MoreComposableSingletons
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections

/**
 * The ComponentContainer lookups are implemented on top of getProvider and setOfProvider, which
 * are inherited from the interface and left to subclasses.
 */
abstract class CommonUtils : ComponentContainer {
    override fun setOf(type: Class<*>): Set<*> {
        // A null or non-Set value from the provider makes this cast throw rather than return.
        return setOfProvider(type).get() as Set<*>
    }

    /**
     * A type with no registered provider yields null instead of an exception.
     */
    override fun get(type: Class<*>): Any? {
        val provider: Provider<*>? = getProvider(type)
        if (provider == null) return null
        return provider.get()
    }

    companion object {
        /**
         * JvmField exposes this as a plain mutable static field to Java callers, with no getter or
         * setter.
         */
        @JvmField
        var isActive: Boolean = false

        @JvmField
        var sharedCache: SharedCache? = null

        /**
         * Single-element minusKey: the result is an empty context when the keys match, otherwise
         * the element itself, unchanged.
         */
        fun removeKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            return if (element.key == key) EmptyCoroutineContext else element
        }

        /**
         * The reader is forced into lenient mode so Streams.parse accepts relaxed syntax, and the
         * finally block restores the caller's setting even when parsing throws. Deep nesting
         * (StackOverflowError) and huge input (OutOfMemoryError) are rethrown as
         * JsonParseException.
         */
        fun parseJsonReader(reader: JsonReader): JsonElement {
            val lenient: Boolean = reader.isLenient
            reader.isLenient = true
            try {
                return Streams.parse(reader)
            } catch (e: StackOverflowError) {
                throw JsonParseException("Failed parsing JSON source: $reader to Json", e)
            } catch (e: OutOfMemoryError) {
                throw JsonParseException("Failed parsing JSON source: $reader to Json", e)
            } finally {
                reader.isLenient = lenient
            }
        }

        /**
         * After one value is parsed, the next token must be END_DOCUMENT, so input such as "1 2"
         * fails. A JsonNull result, which Streams.parse returns for an empty document, skips that
         * trailing check.
         */
        fun parseJson(s: String): JsonElement {
            val stringReader: StringReader = StringReader(s)
            try {
                val reader: JsonReader = JsonReader(stringReader)
                val element: JsonElement = parseJsonReader(reader)
                if (element !is JsonNull && reader.peek() != JsonToken.END_DOCUMENT) {
                    throw JsonSyntaxException("Did not consume the entire document.")
                }
                return element
            } catch (e: MalformedJsonException) {
                throw JsonSyntaxException(e)
            } catch (e: IOException) {
                throw JsonIOException(e)
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }

        /**
         * Only the exact uppercase strings GET and HEAD are refused, so "get" or any other method
         * counts as allowing a body.
         */
        fun permitsRequestBody(method: String): Boolean {
            return !(method == "GET" || method == "HEAD")
        }

        /**
         * Builds the pin as "sha256/" plus the Base64 of the SHA-256 digest over the DER-encoded
         * public key, not over the whole certificate. Re-issued certificates with the same key
         * therefore give the same pin.
         */
        fun computePin(certificate: X509Certificate): String {
            val encoded: ByteArray = certificate.publicKey.encoded
            val digest: ByteArray = MessageDigest.getInstance("SHA-256").digest(encoded)
            return "sha256/" + Base64.getEncoder().encodeToString(digest)
        }

        /**
         * With an empty context, the element is returned directly. Otherwise the context is folded
         * starting from the element with FoldOperation(11), and the fold's result must be a
         * CoroutineContext for the cast to succeed.
         */
        fun combineContexts(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            return if (context === EmptyCoroutineContext) element else context.fold<Any?>(element, FoldOperation(11)) as CoroutineContext
        }

        /**
         * Reads a 4-byte count followed by count 16-bit values in the buffer's current byte order,
         * advancing the position by 4 + 2×count. Each value is widened as unsigned, so a raw short
         * of -1 becomes 65535.
         */
        fun readUint16Array(buffer: ByteBuffer): ArrayList<Int> {
            if (buffer.remaining() < 4) {
                throw IllegalArgumentException("PTP UINT16 array count is missing")
            }

            val rawCount: Int = buffer.int
            val size: Int = rawCount
            // Negative counts are rejected, and the largest accepted count is 0x1900000
            // (26,214,400).
            if (rawCount !in 0..<0x1900001) {
                throw IllegalArgumentException("Invalid PTP UINT16 array count: $size")
            }
            // Checked before allocating so a short buffer fails fast. Example: a count of 3 with 5
            // bytes left needs 6, so it throws. The 4 count bytes have already been consumed by
            // then.
            if (size.toLong() * 2 > buffer.remaining()) {
                throw IllegalArgumentException("PTP UINT16 array is incomplete: count=$size, remaining=${buffer.remaining()}")
            }
            val result: ArrayList<Int> = ArrayList<Int>(size)
            for (i: Int in 0..<size) {
                result.add(buffer.short.toInt() and 0xFFFF)
            }
            return result
        }

        /**
         * Writes to standard error with an "SLF4J: " prefix, bypassing any logger.
         */
        fun logSlf4j(s: String) {
            System.err.println("SLF4J: $s")
        }

        /**
         * The message, a fixed header line and the stack trace all go to standard error.
         */
        fun logError(s: String, throwable: Throwable) {
            System.err.println(s)
            System.err.println("Reported exception:")
            throwable.printStackTrace()
        }

        fun minusDuration(
            value1: Long,
            value2: Long,
            unit: DurationUnit
        ): Duration {
            // The subtraction may wrap silently; the check below detects that before the value is
            // trusted.
            val result: Long = value1 - value2
            // The raw difference overflowed: split it into a millisecond part and a remainder
            if (((result xor value1) and (result xor value2).inv()) < 0L) {
                // Below milliseconds, each operand is split into whole milliseconds and a
                // remainder, so both partial differences fit. Example in nanoseconds:
                // Long.MAX_VALUE - (-1) gives 9223372036854 ms plus 775807 - (-1) = 775808 ns.
                if (unit < DurationUnit.MILLISECONDS) {
                    val unitsInMilli: Long = 1L.milliseconds.toLong(unit)
                    val resultMs: Long = value1 / unitsInMilli - value2 / unitsInMilli
                    val resultUnit: Long = value1 % unitsInMilli - value2 % unitsInMilli
                    return resultMs.toDuration(DurationUnit.MILLISECONDS) + resultUnit.toDuration(unit)
                }
                // For millisecond or coarser units the true difference cannot be represented, so
                // it becomes infinite. Long.MAX_VALUE - (-1) wraps negative, infiniteSign gives
                // -INFINITE, and the negation yields +INFINITE, which matches the real sign.
                return -infiniteSign(result)
            }
            return result.toDuration(unit)
        }

        /**
         * Immutable one-element set; a null element is allowed.
         */
        fun singletonSet(element: Any?): Set<Any?> {
            return Collections.singleton(element)
        }

        @JvmStatic
        fun startKeepAlive(context: TransferActivity) {
            if (!hasUsbPermission(context)) {
                FileLogger.i(
                    "KeepAliveService",
                    "相机尚未获得USB授权，延后启动保活服务"
                )
                return
            }
            val intent: Intent = Intent(
                context,
                KeepAliveService::class.java
            )
            try {
                context.startForegroundService(intent)
                FileLogger.i("KeepAliveService", "请求启动保活服务")
            } catch (e: Exception) {
                FileLogger.e(
                    "KeepAliveService",
                    "启动保活服务失败(可能处于后台受限)",
                    e
                )
            }
        }

        @JvmStatic
        fun stopKeepAlive(context: TransferActivity) {
            try {
                val intent: Intent = Intent(
                    context,
                    KeepAliveService::class.java
                )
                context.stopService(intent)
                FileLogger.i("KeepAliveService", "请求停止保活服务")
            } catch (e: Exception) {
                FileLogger.w(
                    "KeepAliveService",
                    "停止保活服务失败: ${e.message}"
                )
            }
        }

        /**
         * Frames are polled until the coroutine stops being active or a failure occurs. Any
         * Throwable, including cancellation, is held until stopLiveView has run,
         * then rethrown.
         */
        suspend fun awaitBitmapCapture(session: LumixCameraSession, onFrame: CompositeLambda) {
            var failure: Throwable? = null
            try {
                // startLiveView must return true. False aborts before any frame is
                // polled.
                val validResult: Boolean = withContext(Dispatchers.IO) { session.startLiveView() }
                if (!validResult) {
                    throw IllegalStateException("\u673a\u8eab\u62d2\u7edd\u542f\u52a8\u53d6\u666f")
                }
                // Counts consecutive polls that returned no frame or an undecodable one. It resets
                // on any decoded frame, and 30 misses in a row abort, which is at least 30 × 65 ms
                // = 1.95 s of failures.
                var emptyFrames: Int = 0
                while (coroutineContext.isActive) {
                    // A null frame from the session and a failed decodeByteArray both produce null
                    // and count as a miss.
                    val safeResult: Any? = withContext(Dispatchers.IO) { session.getLiveViewFrame()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    val result: Bitmap? = safeResult as Bitmap?
                    if (result != null) {
                        onFrame.invoke(result)
                        emptyFrames = 0
                    } else {
                        emptyFrames += 1
                        if (emptyFrames >= 30) {
                            throw IllegalStateException("\u673a\u8eab\u6ca1\u6709\u8fd4\u56de\u53ef\u89e3\u7801\u7684\u53d6\u666f\u5e27")
                        }
                    }
                    // The delay paces polling and is also a cancellation point; cancellation
                    // throws here and is captured by the catch below.
                    delay(65L)
                }
            } catch (e: Throwable) {
                failure = e
            }
            // NonCancellable lets stopLiveView run even after cancellation. It runs on every exit
            // path, including when startLiveView returned false.
            withContext(NonCancellable + Dispatchers.IO) { session.stopLiveView() }
            // Rethrowing the held Throwable keeps cancellation visible to the caller. A loop that
            // ends because the coroutine became inactive returns normally.
            failure?.let { throw it }
        }

        fun toPair(first: Any?, second: Any?): Pair<Any?, Any?> {
            return Pair(first, second)
        }

        /**
         * The root comes from rootLength and the remainder is split on the platform separator. On
         * Unix "/a/b" gives root "/" and segments a, b, while "a//b" gives root "" and segments a,
         * "", b.
         */
        internal fun splitFilePath(file: File): kotlin.io.FilePathComponents {
            val path: String = file.path
            val size: Int = rootLength(path)
            val root: String = path.substring(startIndex = 0, endIndex = size)
            val relativePathString: String = path.substring(startIndex = size)
            val rawSegments: List<File> = if (relativePathString.isEmpty()) emptyList() else relativePathString
                .split(File.separatorChar)
                .map { pathSegment: String ->
                    File(pathSegment)
                }
            return kotlin.io.FilePathComponents(root = File(root), segments = rawSegments)
        }

        /**
         * Sizes 0 and 1 use shared or singleton immutable lists. Larger lists are copied first, so
         * later changes to the argument do not show through.
         */
        fun <T> unmodifiableListOf(list: ArrayList<T>): List<T> {
            val size: Int = list.size
            if (size == 0) return emptyList()
            if (size == 1) return Collections.singletonList(list.first())
            return Collections.unmodifiableList(ArrayList<T>(list))
        }

        /**
         * Same scheme as for lists; the LinkedHashMap copy keeps the source's iteration order.
         */
        fun <K, V> unmodifiableMapOf(map: Map<K, V>): Map<K, V> {
            val size: Int = map.size
            if (size == 0) return emptyMap()
            if (size == 1) {
                val entry: Map.Entry<K, V> = map.entries.first()
                return Collections.singletonMap(entry.key, entry.value)
            }
            return Collections.unmodifiableMap(LinkedHashMap<K, V>(map))
        }

        fun formatRect(rect: FloatRect): String {
            // Output has the form "[left x top, right x bottom]" without spaces, each edge
            // formatted to two decimals.
            return "[" + rect.left.format(2) + "x" + rect.top.format(2) + "," + rect.right.format(2) + "x" + rect.bottom.format(2) + "]"
        }

        @Composable
        fun MTPLoadingDialog(
            visible: Boolean,
            loadingText: String,
            onDismiss: () -> Unit
        ) {
            // Nothing is composed while visible is false, so the caller owns the visibility state.
            // Both the outside-dismiss request and the dismiss button's content receive onDismiss.
            if (visible) {
                AlertDialog(
                    onDismissRequest = onDismiss,
                    confirmButton = { MoreComposableSingletons.confirmButton.invoke(currentComposer, 0) },
                    dismissButton = { ButtonContentLambda(9, onDismiss).invoke(currentComposer, 0) },
                    title = { MoreComposableSingletons.title.invoke(currentComposer, 0) },
                    text = {
                        Text(text = loadingText)
                    },
                    containerColor = Color(0xFFFFF5E6),
                    tonalElevation = 8.dp
                )
            }
        }

        suspend fun sendBusyCheck(first: Int, second: Int, channel: CommandChannel): Boolean {
            // 12-byte little-endian payload: the first int is the payload length itself (12),
            // followed by the two arguments.
            val payload: ByteArray = ByteBuffer.allocate(12)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12)
                .putInt(first)
                .putInt(second)
                .array()
            // OUT data phase with a 5000 ms timeout and the DEVICE_BUSY retry policy.
            val spec: PtpTransactionSpec = PtpTransactionSpec(
                opCode = 37136,
                dataPhase = DataDirection.OUT,
                outboundData = payload,
                timeoutMs = 5000,
                retryPolicy = Access.DEVICE_BUSY
            )
            // Only a Success result counts; every other result type maps to false without detail.
            return channel.execute(spec) is Success
        }

        internal fun finishSetBuilder(builder: kotlin.collections.builders.SetBuilder<*>): Set<*> {
            return builder.build()
        }

        /**
         * True only for a non-null vendor session that lists all of operations 37892, 37906 and
         * 38662, and whose current target is CARD or BOTH. The StateFlow value is read at call
         * time, so a later target change flips the result on the next call.
         */
        fun supportsCardMode(session: LumixCameraSession?): Boolean {
            if (session != null) {
                val transferMode: StateFlow<LumixTarget?> = session.targetFlow
                if (session.vendorSession && session.supportedOperations.contains(37892) && session.vendorSession) {
                    val supportedOps: Set<Int> = session.supportedOperations
                    if (supportedOps.contains(37906) && supportedOps.contains(38662) && (transferMode.value === LumixTarget.CARD || transferMode.value === LumixTarget.BOTH)) {
                        return true
                    }
                }
            }
            return false
        }

        @Suppress("UNCHECKED_CAST")
        suspend fun loadMetadata(session: LumixCameraSession, isCurrent: DispatchLambda): ByteArray? {
            // The generation is captured once, and every isSessionCurrent call compares against
            // it, so a reconnect between steps aborts the load with null.
            val generation: Long = session.generation
            if (!isSessionCurrent(isCurrent, session, generation)) return null
            var events: Map<Int, Set<Long>>? = null

            // Event codes are read as a map from storage id to object handles. Null or empty
            // results end the load.
            val safeResult: Any? = session.runSerialized { CollectEventCodesSuspend(session)() }
            val rawEvents: Map<Int, Set<Long>>? = safeResult as Map<Int, Set<Long>>?
            if (rawEvents != null) {
                events = rawEvents.takeIf { result: Map<Int, Set<Long>> ->
                    result.isNotEmpty()
                }
            }
            if (events == null || !isSessionCurrent(isCurrent, session, generation)) return null
            if (!session.isPtpReady()) return null
            val resultBox: Ref.ObjectRef<PhotoInfo?> = Ref.ObjectRef()
            // Matching is bounded to 12000 ms. A timeout and a null match both give null, which
            // returns null.
            val found: Pair<PhotoInfo, Map<Int, Set<Long>>>? = withTimeoutOrNull(12000L) {
                FrameMatcher(session, events, resultBox, isCurrent, generation).match()
            }
            if (found == null || !isSessionCurrent(isCurrent, session, generation)) return null
            val photo: PhotoInfo = found.first
            val expected: Map<Int, Set<Long>> = found.second
            val objectHandle: Long = photo.objectHandle
            val size: Long = photo.size
            val retryDelays: LongArray = CameraManager.RETRY_DELAYS_MS
            val downloaded: Any? = session.downloadPhotoWithRetry(objectHandle, size)
            val bytes: ByteArray? = downloaded as ByteArray?
            if (bytes == null || !isSessionCurrent(isCurrent, session, generation) || bytes.size.toLong() != photo.size) return null

            // Event codes are read again after the download to confirm the card did not change
            // unexpectedly meanwhile.
            val currentResult: Any? = session.runSerialized { CollectEventCodesSuspend(session)() }
            val current: Map<Int, Set<Long>>? = currentResult as Map<Int, Set<Long>>?
            if (current == null || expected.keys != current.keys) return null
            for ((storageId, handles) in expected) {
                // getValue cannot fail here because the key sets were just checked to be equal.
                val set: Set<Long> = current.getValue(storageId)
                if (!set.containsAll(handles)) {
                    return null
                }
                // Every handle that appeared besides the expected ones must belong to the same capture
                val newHandles: Iterator<Long> = (set - handles).iterator()
                while (newHandles.hasNext()) {
                    val newHandle: Long = newHandles.next()
                    val info: PhotoInfo = session.fetchObjectInfoAsync(newHandle)?.let {
                        PhotoInfo(it.handle, it.name, it.size, 0L, null, format = it.formatCode, storageId = it.storageId)
                    } ?: return null
                    // Each extra handle must report the queried handle and the same storage, and
                    // must pass isSameHost against the matched photo.
                    if (info.objectHandle != newHandle || info.storageId != storageId || !isSameHost(info, photo)) {
                        return null
                    }
                }
            }
            // The matched object is fetched again, and the bytes are returned only if its info
            // still equals the photo, so any field change between match and download rejects them.
            val last: PhotoInfo? = session.fetchObjectInfoAsync(objectHandle)?.let {
                PhotoInfo(it.handle, it.name, it.size, 0L, null, format = it.formatCode, storageId = it.storageId)
            }

            return if (last == photo && isSessionCurrent(isCurrent, session, generation)) bytes else null
        }

        fun isSessionCurrent(isCurrent: () -> Any?, session: LumixCameraSession, generation: Long): Boolean {
            // The lambda's result is cast to Boolean, so a non-Boolean result throws. All three
            // conditions must hold: caller approval, unchanged generation, and card mode still
            // supported.
            return (isCurrent.invoke() as Boolean) && session.generation == generation && supportsCardMode(session)
        }

        fun checkRadix(radix: Int) {
            // Accepts 2 through 36 inclusive; 1 or 37 throws.
            if (2 > radix || radix >= 37) {
                val message = "radix $radix was not in valid range ${2..36}"
                throw IllegalArgumentException(message)
            }
        }

        /**
         * Cached headers are kept unless they are 1xx Warning values, or end-to-end headers that
         * the network response also carries. Content-Length, -Encoding and -Type always come from
         * the cache. Network headers are appended only when end-to-end and not one of those three.
         * Example: cached ETag a plus network ETag b gives only b.
         */
        fun mergeHeaders(cachedHeaders: Headers, networkHeaders: Headers): Headers {
            val result: Headers.Builder = Headers.Builder()
            for (index: Int in 0..<cachedHeaders.size) {
                val fieldName: String = cachedHeaders.name(index)
                val value: String = cachedHeaders.value(index)
                if ((!"Warning".equals(fieldName, ignoreCase = true) || !value.startsWith("1")) &&
                    ("Content-Length".equals(fieldName, ignoreCase = true) ||
                        "Content-Encoding".equals(fieldName, ignoreCase = true) ||
                        "Content-Type".equals(fieldName, ignoreCase = true) ||
                        !isEndToEndHeader(fieldName) ||
                        networkHeaders[fieldName] == null)
                ) {
                    // The lenient add skips the builder's name and value character checks, so
                    // stored values are copied as they are.
                    addHeaderLenient(result, fieldName, value)
                }
            }
            for (index: Int in 0..<networkHeaders.size) {
                val fieldName: String = networkHeaders.name(index)
                if (!"Content-Length".equals(fieldName, ignoreCase = true) &&
                    !"Content-Encoding".equals(fieldName, ignoreCase = true) &&
                    !"Content-Type".equals(fieldName, ignoreCase = true) &&
                    isEndToEndHeader(fieldName)
                ) {
                    addHeaderLenient(result, fieldName, networkHeaders.value(index))
                }
            }
            return result.build()
        }

        fun digitValue(c: Char): Int {
            // Character.digit accepts any Unicode decimal digit, so an Arabic-Indic three also
            // yields 3, not only ASCII digits.
            val digit: Int = java.lang.Character.digit(/* codePoint = */ c.code, /* radix = */ 10)
            if (digit < 0) {
                throw IllegalArgumentException("Char $c is not a decimal digit")
            }
            return digit
        }

        /**
         * With ignoreCase, both characters are compared after uppercasing and then after
         * lowercasing the uppercase forms. Example: 'i' and dotless 'ı' both uppercase to 'I', so
         * they compare equal.
         */
        fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first != second) {
                if (!ignoreCase) {
                    return false
                }
                val upperFirst: Char = java.lang.Character.toUpperCase(first)
                val upperSecond: Char = java.lang.Character.toUpperCase(second)
                if (!(upperFirst == upperSecond || java.lang.Character.toLowerCase(upperFirst) == java.lang.Character.toLowerCase(upperSecond))) {
                    return false
                }
            }
            return true
        }

        /**
         * For a single element, the fold is one application of the operation to the initial value
         * and that element.
         */
        fun foldContext(element: CoroutineContext.Element, initial: Any?, operation: (Any?, CoroutineContext.Element) -> Any?): Any? {
            return operation(initial, element)
        }

        fun parseHandleFingerprint(obj: JSONObject): HandleFingerprint? {
            return try {
                // Any missing or mistyped required key throws inside the try, so the whole record
                // becomes null after logging.
                HandleFingerprint(
                    storageId = obj.getInt("storageId"),
                    handleCount = obj.getInt("handleCount"),
                    firstHandle = obj.getLong("firstHandle"),
                    lastHandle = obj.getLong("lastHandle"),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    hash = obj.getString("hash")
                )
            } catch (e: Exception) {
                FileLogger.e("PhotoMetadataCacheManager", "反序列化 HandleFingerprint 失败", e)
                null
            }
        }

        fun getElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (element.key == key) element else null
        }

        @Throws(IOException::class)
        fun parseProtocol(s: String): Protocol {
            // Matching is exact and case-sensitive; any other string, such as "HTTP/1.1", throws
            // IOException.
            return when (s) {
                "http/1.0" -> Protocol.HTTP_1_0
                "http/1.1" -> Protocol.HTTP_1_1
                "h2_prior_knowledge" -> Protocol.H2_PRIOR_KNOWLEDGE
                "h2" -> Protocol.HTTP_2
                "spdy/3.1" -> Protocol.SPDY_3
                "quic" -> Protocol.QUIC
                else -> throw IOException("Unexpected protocol: ".plus(s))
            }
        }

        fun <T> createFuture(resolver: CallbackToFutureAdapter.Resolver<T>): ListenableFuture<T> {
            // getFuture invokes the resolver immediately with a completer that settles the
            // returned future.
            return CallbackToFutureAdapter.getFuture(resolver)
        }

        /**
         * Length of the path's root prefix, using the platform separator. With '/': "/a" gives 1,
         * "//srv/share/x" gives 13 (through the third separator), "//srv" gives 1, "C:/x" gives 3,
         * "C:" gives 2, and "a/b" gives 0.
         */
        fun rootLength(string: String): Int {
            val separatorChar: Char = File.separatorChar
            val first: Int = string.indexOf(separatorChar, 0)
            if (first == 0) {
                if (string.length > 1 && string[1] == separatorChar) {
                    val second: Int = string.indexOf(separatorChar, 2)
                    if (second >= 0) {
                        val third: Int = string.indexOf(separatorChar, second + 1)
                        if (third >= 0) {
                            return third + 1
                        }
                        return string.length
                    }
                }
                return 1
            }
            if (first > 0 && string[first - 1] == ':') {
                return first + 1
            }
            if (first == -1 && string.endsWith(':')) {
                return string.length
            }
            return 0
        }

        @JvmStatic
        fun hasUsbPermission(context: Context): Boolean {
            try {
                val systemService: Any? = context.getSystemService("usb")
                val manager: UsbManager? = systemService as? UsbManager
                if (manager != null) {
                    val deviceList: HashMap<String, UsbDevice>? = manager.deviceList
                    val collection: Collection<UsbDevice?>? = deviceList?.values
                    if (collection != null) {
                        for (element: UsbDevice? in collection) {
                            val device: UsbDevice = element!!
                            val brand: CameraBrand = CameraBrand.fromVendorId(device.vendorId)
                            if (brand != CameraBrand.UNKNOWN && brand != CameraBrand.PENTAX) {
                                for (index: Int in 0..<device.interfaceCount) {
                                    val usbInterface: UsbInterface = device.getInterface(index)
                                    // Interface class 6 is still image capture (PTP)
                                    if (usbInterface.interfaceClass == 6) {
                                        if (manager.hasPermission(device)) {
                                            return true
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
                return false
            } catch (e: Exception) {
                FileLogger.w(
                    "KeepAliveService",
                    "无法确认相机USB授权，不启动保活服务",
                    e
                )
                return false
            }
        }

        fun infiniteSign(value: Long): Duration {
            // Zero and positive values map to +INFINITE; only negative values map to -INFINITE.
            return if (value < 0L) -Duration.INFINITE else Duration.INFINITE
        }

        fun isEndToEndHeader(
            string: String
        ): Boolean {
            // The eight listed names compare case-insensitively as hop-by-hop; every other header
            // name is treated as end-to-end.
            return !"Connection".equals(string, ignoreCase = true) &&
                !"Keep-Alive".equals(string, ignoreCase = true) &&
                !"Proxy-Authenticate".equals(string, ignoreCase = true) &&
                !"Proxy-Authorization".equals(string, ignoreCase = true) &&
                !"TE".equals(string, ignoreCase = true) &&
                !"Trailers".equals(string, ignoreCase = true) &&
                !"Transfer-Encoding".equals(string, ignoreCase = true) &&
                !"Upgrade".equals(string, ignoreCase = true)
        }

        fun isSameHost(photo: PhotoInfo, other: PhotoInfo): Boolean {
            // True only when the first photo is a raw image with a non-blank filename stem, and
            // the stems match ignoring case. Capture dates must also be equal and positive, and
            // capture-time strings must be equal or blank/null on either side. A name without a
            // dot has an empty stem and fails. Only the first argument's raw flag is checked, so
            // argument order matters.
            val filename: String = photo.filename
            val captureTime: String? = photo.captureTimeRaw
            val stem: String = filename.substringBeforeLast('.', "")
            if (photo.isRawImage && !stem.isBlank()) {
                val otherFilename: String = other.filename
                val otherCaptureTime: String? = other.captureTimeRaw
                if (stem.equals(otherFilename.substringBeforeLast('.', ""), ignoreCase = true)) {
                    val captureDate: Long = photo.captureDate
                    if (captureDate > 0L && captureDate == other.captureDate) {
                        return captureTime == null || captureTime.isBlank() || otherCaptureTime == null || otherCaptureTime.isBlank() || captureTime == otherCaptureTime
                    }
                }
            }
            return false
        }

        fun isSameMetadata(actual: PhotoMetadata, expected: PhotoMetadata): Boolean {
            // Both identities must be null; a non-null identity on either side gives false.
            // Capture dates are compared in whole seconds by integer division, so 1500 and 1999 ms
            // match, but 1999 and 2000 do not.
            if (actual.identity == null && (expected.identity == null) && (actual.filename == expected.filename) && (actual.mtpSourceFilename == expected.mtpSourceFilename) && (actual.lumixCameraEvidence == expected.lumixCameraEvidence) && (actual.captureDate / 1000L == (expected.captureDate / 1000L)) && (actual.size == expected.size) && (actual.objectHandle == expected.objectHandle) && (actual.storageId == expected.storageId) && (actual.cameraSessionId == expected.cameraSessionId) && (actual.sourceGeneration == expected.sourceGeneration)) {
                return true
            }
            return false
        }

        fun isWhitespace(c: Char): Boolean {
            // Also counts Unicode space characters that Java's isWhitespace excludes, such as the
            // no-break space U+00A0.
            return java.lang.Character.isWhitespace(c) || java.lang.Character.isSpaceChar(c)
        }

        /**
         * A rect already inside is returned as the same instance.
         * Otherwise each edge is clamped on its own, so with width 100 a rect from left 120 to
         * right 150 collapses to zero width at 100.
         */
        fun limitTo(rect: FloatRect, size: Size): FloatRect {
            val width: Float = size.width
            val height: Float = size.height
            val bottom: Float = rect.bottom
            val right: Float = rect.right
            val top: Float = rect.top
            val left: Float = rect.left
            // Comparisons with NaN are false, so a rect with a NaN edge passes this check and is
            // returned unchanged.
            if (!(left < 0.0f) && !(left > width) && !(top < 0.0f) && !(top > height) && !(right < 0.0f) && !(right > width) && !(bottom < 0.0f) && !(bottom > height)) {
                return rect
            }
            return FloatRect(
                left.coerceIn(0.0f, width),
                top.coerceIn(0.0f, height),
                right.coerceIn(0.0f, width),
                bottom.coerceIn(0.0f, height)
            )
        }
    }
}
