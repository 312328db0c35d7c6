/*
 * Gathers standalone helpers for the camera and image pipeline: building photo load requests,
 * writing capture state in a fixed binary layout, pausing and restoring the shared image-loader
 * memory cache, deciding whether an image can be tile-subsampled and creating its decoder, logging
 * earlier process exits as metrics, and parsing media types. The functions hold no state of their
 * own. The state they share lives elsewhere: ImageLoaderProvider's memory-cache flag, which
 * pauseMemoryCache sets and restoreMemoryCache clears under the same class lock, and the
 * pipeline_metrics preferences that logExitInfo reads and then advances. Packed Long sizes carry
 * the width in the high 32 bits and the height in the low 32 bits. writeNullableString and
 * readNullableString form a flag-prefixed pair, and writeTaskState relies on that pair for its
 * optional fields.
 */
package app.format

import android.app.AppOpsManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.usb.UsbDevice
import android.os.Binder
import android.os.Build
import android.util.Log
import android.app.ApplicationExitInfo
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.addCallback
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.github.panpf.zoomimage.ZoomableCore
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntRect
import androidx.emoji2.text.MetadataRepo
import app.regiondecoder.AndroidRegionDecoder
import app.regiondecoder.AndroidRegionDecoderKey
import com.github.panpf.zoomimage.subsampling.SubsamplingImage
import com.github.panpf.zoomimage.subsampling.TileDecoder
import com.github.panpf.zoomimage.subsampling.DecoderOptions
import com.github.panpf.zoomimage.util.IntSizeCompat
import com.github.panpf.zoomimage.util.ScaleFactorCompat
import androidx.core.app.AppOpsManagerCompat
import androidx.lifecycle.LifecycleOwner
import app.camera.cache.GridPhotoItem
import app.camera.session.LumixCapture
import app.camera.sony.BufferStatus
import app.imageloader.ImageLoaderProvider
import app.imageloader.PhotoRef
import app.imageloader.TaskConfig
import app.exit.ExitReasonStore
import app.metrics.ExitReasonFormatter
import coil.decode.ImageSource
import app.model.gallery.DevicePredicate
import com.example.paimalink.util.FileLogger
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.Socket
import java.util.Collections
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source

/**
 * Every field comes from the grid item except the tier, taken from config, and retryVersion, taken
 * from sequence, so two calls for the same photo differ only in those two values.
 */
fun createLoadTask(photo: GridPhotoItem, config: TaskConfig, sequence: Int): PhotoRef {
    return PhotoRef(
        objectHandle = photo.objectHandle,
        filename = photo.filename,
        tier = config,
        downloadTime = photo.downloadTime,
        storageId = photo.storageId,
        cameraSessionId = photo.cameraSessionId,
        sourceGeneration = photo.sourceGeneration,
        retryVersion = sequence,
        identity = photo.identity,
        captureDate = photo.captureDate,
        restoredCacheKey = photo.restoredCacheKey,
        canonOriginalSource = photo.canonOriginalSource,
        liveCanonSessionId = photo.liveCanonSessionId,
        sizeBytes = photo.sizeBytes,
        livePtpSessionId = photo.livePtpSessionId,
    )
}

@Throws(IOException::class)
fun readNullableString(input: RandomAccessFile): String? {
    // Reads the presence flag that writeNullableString writes first; a string follows only when
    // the flag is true, so reads must mirror the writer's order or the file position drifts.
    return if (input.readBoolean()) input.readUTF() else null
}

fun restoreMemoryCache() {
    // The flag check outside the lock is a fast path: when the cache is already enabled, the
    // function returns without locking or logging.
    if (!ImageLoaderProvider.isMemoryCacheDisabled) return
    // pauseMemoryCache takes the same class lock, so their locked blocks never interleave.
    synchronized(ImageLoaderProvider::class.java) {
        ImageLoaderProvider.isMemoryCacheDisabled = false
        FileLogger.i("PaimaImageLoader", "内存缓存恢复写入")
    }
    FileLogger.i("LargeImageCache", "内存缓存恢复写入 (原因: apk_download_finished)")
}

/**
 * With no predicate this returns the first device. Otherwise it returns the first device the
 * predicate matches. Both cases give null for an empty list, and the second also gives null when
 * nothing matches.
 */
fun findUsbDevice(devices: ArrayList<UsbDevice>, mustDownload: DevicePredicate?): UsbDevice? {
    return if (mustDownload == null) {
        devices.firstOrNull()
    } else {
        devices.firstOrNull { mustDownload.match(it) }
    }
}

fun isPositive(value: Int): Boolean = value > 0

fun isNoPhotoState(isBufferCheckActive: Boolean, bufferState: BufferStatus): Boolean {
    // True only when the buffer check is active and the camera reports NO_PHOTO; an inactive check
    // hides every state.
    return isBufferCheckActive && bufferState == BufferStatus.NO_PHOTO
}

fun pauseMemoryCache() {
    // Already paused means there is nothing to clear again, so repeated calls return without
    // locking or logging.
    if (ImageLoaderProvider.isMemoryCacheDisabled) return
    synchronized(ImageLoaderProvider::class.java) {
        ImageLoaderProvider.isMemoryCacheDisabled = true
        // The loader sits behind a reference that may be empty; with no loader or no memory cache,
        // only the flag changes.
        ImageLoaderProvider.imageLoaderRef.get()?.memoryCache?.clear()
        FileLogger.i("PaimaImageLoader", "内存缓存已挂起写入并清空（防 OOM 窗口）")
    }
    FileLogger.i("LargeImageCache", "内存缓存挂起写入并清空 (原因: apk_download_start)")
}

/**
 * Takes the text after the last dot, lowercased with Locale.ROOT; a name without a dot gives ""
 * and falls to octet-stream. For example, "IMG_01.JPG" gives "jpg", which maps to image/jpeg.
 */
fun getMimeType(filename: String): String =
    when (filename.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        else -> "application/octet-stream"
    }

/**
 * Unpacks the width and height of both sizes and divides target by source on each axis. For
 * example, size 4000x3000 and target 1000x750 give scale 0.25 on both axes, which is packed into
 * the returned Long.
 */
fun computeScale(size: Long, targetSize: Long): Long {
    return ScaleFactorCompat(
        (targetSize shr 32).toInt().toFloat() / (size shr 32).toInt(),
        (targetSize and 0xffffffffL).toInt().toFloat() / (size and 0xffffffffL).toInt()
    ).packedValue
}

@Throws(IOException::class)
fun createSocketWriter(socket: Socket): Sink = socket.sink()

/**
 * Returns normally only when the tile size is strictly smaller than the image in both dimensions,
 * has the same orientation and nearly the same aspect ratio, and the MIME type is not marked
 * unsupported. Every other path throws, and the first failing check decides the message.
 */
@Throws(Exception::class)
fun checkSubsampling(
    info: DecoderOptions,
    decoderKey: AndroidRegionDecoderKey,
    tileSize: Long
) {
    val type = info.mimeType

    // Packing the image size lets it be unpacked and compared with tileSize the same way.
    val imageSize = IntSizeCompat(info.size.width, info.size.height).packedValue // 原始图像尺寸
    if (IntSizeCompat(imageSize).isEmpty()) {
        throw Exception("image size invalid: ${info.size.width}x${info.size.height}")
    }

    if (IntSizeCompat(tileSize).isEmpty()) {
        throw Exception("content size invalid: ${(tileSize shr 32).toInt()}x${(tileSize and 0xffffffffL).toInt()}")
    }

    // Continuing requires the tile to be strictly narrower and strictly shorter than the image.
    // For example, image 4000x3000 with tile 4000x1000 fails the width test and falls to the
    // "greater than or equal" throw.
    val tileWidth = (tileSize shr 32).toInt()
    val imageWidth = (imageSize shr 32).toInt()
    if (tileWidth < imageWidth) {
        val tileHeight = (tileSize and 0xffffffffL).toInt()
        val imageHeight = (imageSize and 0xffffffffL).toInt()
        // Next comes an orientation test: both sizes must be landscape-or-square or both
        // portrait-or-square. For example, image 4000x3000 with tile 300x400 fails and reaches the
        // aspect-ratio throw.
        if (tileHeight < imageHeight) {
            // 横竖方向必须一致
            if (!IntSizeCompat(imageSize).isEmpty() && !IntSizeCompat(tileSize).isEmpty() &&
                (imageWidth <= imageHeight || tileWidth >= tileHeight) &&
                (imageWidth >= imageHeight || tileWidth <= tileHeight)
            ) {
                // Orders the sizes as larger then smaller. When neither is larger in both
                // dimensions, the pair is null and the aspect-ratio throw follows.
                val packedSizes =
                    if (imageWidth > tileWidth && imageHeight > tileHeight) {
                        imageSize to tileSize
                    } else if (imageWidth < tileWidth && imageHeight < tileHeight) {
                        tileSize to imageSize
                    } else {
                        null
                    }

                if (packedSizes != null) {
                    val (largePackedSize, smallPackedSize) = packedSizes
                    // Ratio check with a 2-pixel tolerance either way. Large 4000x3000 and small
                    // 1000x750 pass: 3000/(4000/1000)=750, a difference of 0. Small 1000x700
                    // fails: 3000/4=750 differs by 50, and 4000/(3000/700)≈933 differs by about
                    // 67.
                    val largeWidth = (largePackedSize shr 32).toInt().toFloat()
                    val largeHeight = (largePackedSize and 0xffffffffL).toInt().toFloat()
                    val smallWidth = (smallPackedSize shr 32).toInt().toFloat()
                    val smallHeight = (smallPackedSize and 0xffffffffL).toInt().toFloat()

                    /**
                     * 由于长宽比精确度问题,值的比较使用了一定的误差.
                     */
                    if (abs(largeHeight / (largeWidth / smallWidth) - smallHeight) <= 2f ||
                        abs(largeWidth / (largeHeight / smallHeight) - smallWidth) <= 2f
                    ) {
                        // Three-state result: false rejects, while true and null both accept.
                        // Non-image types are false. AVIF is false up to SDK 35 and null above.
                        // Listed raster formats are true, and any other image type is null.
                        val support: Boolean? = if (!type.startsWith("image/")) {
                            false
                        } else {
                            when (type) {
                                "image/avif" -> if (Build.VERSION.SDK_INT > 35) null else false

                                "image/heic",
                                "image/heif",
                                "image/jpeg",
                                "image/webp",
                                "image/png" -> true

                                "image/bmp",
                                "image/gif",
                                "image/svg+xml" -> false

                                else -> null
                            }
                        }

                        // Only an explicit false rejects; null means the type is unknown and is
                        // let through.
                        if (support == false) {
                            throw Exception("Image type not support subsampling. mimeType=$type")
                        }
                        return
                    }
                }
            }

            // Reached when orientation differs, the ratio exceeds the tolerance, or the size pair
            // is null.
            throw Exception(
                "The aspect ratio of thumbnail and original image is different." +
                    " contentSize=${IntSizeCompat(tileSize).toShortString()}" +
                    ", imageSize=${IntSizeCompat(imageSize).toShortString()}"
            )
        }
    }

    // Reached only when the tile is not strictly smaller in both dimensions, because every other
    // path either returns or throws earlier.
    throw Exception(
        "the thumbnail size is greater than or equal to the original image." +
            " contentSize=${IntSizeCompat(tileSize).toShortString()}" +
            ", imageSize=${IntSizeCompat(imageSize).toShortString()}"
    )
}

/**
 * Appending a default key means the caller's first key is used, or the default when the list is
 * empty. Creation errors are rethrown by getOrThrow and caught by the outer runCatching, so
 * callers get a failed Result instead of an exception.
 */
suspend fun createTileDecoder(
    subsamplingImage: SubsamplingImage,
    imageSource: com.github.panpf.zoomimage.subsampling.ImageSource,
    size: Long,
    regionDecoders: List<AndroidRegionDecoderKey>,
): Result<TileDecoder> = runCatching {
    // 默认解码器排在最后
    val factory = (regionDecoders + listOf(AndroidRegionDecoderKey())).first()
    // Runs creation on the IO dispatcher so the image source is read off the caller's thread.
    val decoder = withContext(Dispatchers.IO) {
        runCatching { factory.create(subsamplingImage, imageSource) }
    }.getOrThrow()
    TileDecoder(subsamplingImage, decoder)
}

// The factory's create: a region decoder over the image source, reading the image's info itself.
private fun AndroidRegionDecoderKey.create(subsamplingImage: SubsamplingImage, imageSource: com.github.panpf.zoomimage.subsampling.ImageSource) =
    AndroidRegionDecoder(subsamplingImage, imageSource, null)

@Throws(IOException::class)
fun createSocketReader(socket: Socket): Source = socket.source()

fun createStreamReader(input: InputStream): Source = input.source()

/**
 * The buffered wrapper adds okio's typed reads and owns the raw source, so closing it closes both.
 */
fun wrapSource(source: Source): BufferedSource = source.buffer()

fun wrapSink(sink: Sink): BufferedSink = sink.buffer()

/**
 * Interleaves characters, starting with l1: "ace" and "bd" give "abcde". l1 must be as long as l2
 * or exactly one longer, otherwise this throws. Two empty strings give "".
 */
fun reverse(l1: String, l2: String): String {
    if (l1.length - l2.length !in 0..1) {
        throw IllegalArgumentException("Invalid input received")
    }
    // The capacity is the exact output length, so the builder never grows.
    val sb = StringBuilder(l1.length + l2.length)
    for (i in l1.indices) {
        sb.append(l1[i])
        if (l2.length > i) {
            sb.append(l2[i])
        }
    }
    return sb.toString()
}

/**
 * Logs, oldest first, every exit strictly newer than the stored timestamp (0 when none is stored),
 * then stores the newest one. Repeated calls therefore skip exits already logged, and an exit with
 * exactly the stored timestamp is never logged again.
 */
fun logExitInfo(context: Context, exits: ArrayList<ApplicationExitInfo>, lastExit: ExitReasonStore?, now: Long) {
    val sp = context.getSharedPreferences("pipeline_metrics", Context.MODE_PRIVATE)
    val lastLoggedTimestamp = sp.getLong("last_logged_exit_timestamp", 0L)

    val newExits = exits.filter { it.timestamp > lastLoggedTimestamp }.sortedBy { it.timestamp }
    if (newExits.isNotEmpty()) {
        // After sorting, the last entry is the newest; the check below compares by identity (===),
        // so only that exact object gets the snapshot.
        val latestExit = newExits.last()
        newExits.forEach { exitInfo ->
            // 只有最近一次退出才对应当前快照
            val storeForThisExit = if (exitInfo === latestExit) lastExit else null
            // Unlisted codes keep their number, so a reason of 17 logs as "UNKNOWN_17".
            val reason = when (exitInfo.reason) {
                0 -> "UNKNOWN"
                1 -> "EXIT_SELF"
                2 -> "SIGNALED"
                3 -> "LOW_MEMORY"
                4 -> "CRASH"
                5 -> "CRASH_NATIVE"
                6 -> "ANR"
                7 -> "INITIALIZATION_FAILURE"
                8 -> "PERMISSION_CHANGE"
                9 -> "EXCESSIVE_RESOURCE_USAGE"
                10 -> "USER_REQUESTED"
                11 -> "USER_STOPPED"
                12 -> "DEPENDENCY_DIED"
                13 -> "OTHER"
                14 -> "FREEZER"
                15 -> "PACKAGE_STATE_CHANGE"
                16 -> "PACKAGE_UPDATED"
                else -> "UNKNOWN_${exitInfo.reason}"
            }
            // Unlisted importance values keep their number, so 150 logs as "IMPORTANCE_150".
            val importance = when (exitInfo.importance) {
                100 -> "FOREGROUND"
                125 -> "FOREGROUND_SERVICE"
                200 -> "VISIBLE"
                230 -> "PERCEPTIBLE"
                300 -> "SERVICE"
                325 -> "TOP_SLEEPING"
                400 -> "CACHED"
                1000 -> "GONE"
                else -> "IMPORTANCE_${exitInfo.importance}"
            }
            // Minute fields use integer division, so 119999 ms logs as 1. Fields that come from
            // the store become "unknown" when it is null, which holds for every exit but the
            // newest. minSincePhoto is also "unknown" when no photo time was recorded.
            val exitInfoLog = ExitReasonFormatter.format(
                "prev_exit",
                "reason" to reason,
                "importance" to importance,
                "ageMin" to (now - exitInfo.timestamp) / 60000L,
                "cameraConnectedAtDeath" to (storeForThisExit?.connected ?: "unknown"),
                "activityAttached" to (storeForThisExit?.active ?: "unknown"),
                "fgsAlive" to (storeForThisExit?.foreground ?: "unknown"),
                "minSincePhoto" to (if (storeForThisExit != null && storeForThisExit.lastPhotoTime != null)
                    (exitInfo.timestamp - storeForThisExit.lastPhotoTime!!) / 60000L else "unknown"),
                "snapshotAgeMin" to (if (storeForThisExit != null)
                    (exitInfo.timestamp - storeForThisExit.snapshotTime) / 60000L else "unknown")
            )
            FileLogger.i("METRIC", exitInfoLog)
        }
        // Saved only when at least one new exit was logged. apply writes asynchronously.
        sp.edit().putLong("last_logged_exit_timestamp", latestExit.timestamp).apply()
    }
}

fun getDrawable(context: Context, resId: Int): Drawable? {
    // Resolves the drawable through appcompat's shared ResourceManagerInternal instead of calling
    // the context directly.
    return ResourceManagerInternal.get().getDrawable(context, resId)
}

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
fun listBuilder(): MutableList<Any?> = kotlin.collections.builders.ListBuilder(10)

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
fun build(builder: List<*>): List<*> = (builder as kotlin.collections.builders.ListBuilder<*>).build()

fun createConnector(path: Path): ImageSource =
    ImageSource(path, FileSystem.SYSTEM, null, null)

fun AssertionError.isGetsockNameFailure(): Boolean {
    // Both conditions are needed: an error without a cause, or with a null or different message,
    // gives false.
    if (cause != null && message?.contains("getsockname failed") == true) {
        return true
    }
    return false
}

/**
 * The self check comes first because Java's addSuppressed throws IllegalArgumentException when a
 * throwable suppresses itself. Below SDK 19 the call goes through reflection; otherwise it is made
 * directly.
 */
fun Throwable.addSuppressedCompat(exception: Throwable) {
    // 同一个异常对象，不能压制自己
    if (this === exception) return

    // 版本低于 19 时走反射路径
    val version: Int? = Build.VERSION.SDK_INT
    if (version != null && version < 19) {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java).invoke(this, exception)
        return
    }

    (this as java.lang.Throwable).addSuppressed(exception)
}

fun logDebug(tag: String, message: String, arg: Any?) {
    // The tag gets a "TransportRuntime." prefix. String.format uses the default locale with a
    // single argument, so message must hold a specifier that fits arg or formatting throws.
    Log.d("TransportRuntime.$tag", String.format(message, arg))
}

fun OnBackPressedDispatcher.addCallback(owner: LifecycleOwner, onBackPressed: OnBackPressedCallback.() -> Unit) {
    // Registers an enabled callback tied to owner's lifecycle. The lambda runs with the callback
    // as receiver, so it can disable or remove itself.
    addCallback(owner, true, onBackPressed)
}

/**
 * Parses this string as a media type. Returns null if it is not a well-formed media type.
 */
fun String.parseOrNull(): MediaType? {
    return try {
        // Only IllegalArgumentException becomes null; any other exception still propagates.
        return this.parseMediaType()
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Returns a media type for this string. Throws an [IllegalArgumentException] if this string is not
 * a well-formed media type.
 */
fun String.parseMediaType(): MediaType {
    // lookingAt anchors type/subtype at the start without requiring the whole string to match.
    // Both parts are lowercased with Locale.US. The parameter loop then checks the rest, and the
    // returned value comes from okhttp's toMediaType on the whole string.
    val typeSubtypeMatcher = TYPE_SUBTYPE.matcher(this)
    if (!typeSubtypeMatcher.lookingAt()) {
        throw IllegalArgumentException("No subtype found for: \"$this\"")
    }
    val type = typeSubtypeMatcher.group(1)!!.lowercase(Locale.US)
    val subtype = typeSubtypeMatcher.group(2)!!.lowercase(Locale.US)

    val parameterNamesAndValues = mutableListOf<String?>()
    val parameterMatcher = PARAMETER.matcher(this)
    var s = typeSubtypeMatcher.end()
    // Each step must match a parameter at s. "text/plain; charset=utf-8" passes, while "text/html
    // x" throws because " x" does not start with ';'.
    while (s < length) {
        // The region starts the matcher at s, so lookingAt anchors at the current position instead
        // of the string's start.
        parameterMatcher.region(s, this.length)
        if (!parameterMatcher.lookingAt()) {
            throw IllegalArgumentException(
                "Parameter is not formatted correctly: \"" +
                        this.substring(s) + "\" for: \"$this\""
            )
        }

        val name = parameterMatcher.group(1)
        // A bare ';' matches with no name, as in "text/html;", so the scan only moves past it.
        if (name == null) {
            s = parameterMatcher.end()
            continue
        }
        val token = parameterMatcher.group(2)
        val value =
            if (token == null) {
                // Double-quoted value.
                parameterMatcher.group(3)
            } else {
                // Token value; single quotes are stripped.
                if (token.startsWith("'") && token.endsWith("'") && token.length > 2) {
                    token.substring(1, token.length - 1)
                } else {
                    token
                }
            }
        parameterNamesAndValues += name
        parameterNamesAndValues += value
        s = parameterMatcher.end()
    }

    return toMediaType()
}

// The media-type grammar of okhttp3.MediaType (its own patterns are private).
private const val TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)"
/**
 * Captures the text between double quotes; escaped quotes are not handled.
 */
private const val QUOTED = "\"([^\"]*)\""
private val TYPE_SUBTYPE = java.util.regex.Pattern.compile("$TOKEN/$TOKEN")
/**
 * A ';' and optional whitespace, then an optional name=value, where the value is a token or a
 * quoted string. A lone ';' matches with all groups null.
 */
private val PARAMETER = java.util.regex.Pattern.compile(";\\s*(?:$TOKEN=(?:$TOKEN|$QUOTED))?")

@Throws(IOException::class)
fun writeNullableString(output: DataOutputStream, value: String?) {
    // The flag comes first so readNullableString knows whether a string follows. writeUTF throws
    // UTFDataFormatException above 65535 encoded bytes.
    output.writeBoolean(value != null)
    if (value != null) {
        output.writeUTF(value)
    }
}

/**
 * Codes 0 through 14 map to the next number and 16 maps to 17. Every other input gives 0, for
 * example 15, 17 or -1.
 */
fun nextCode(currentCode: Int): Int =
    when (currentCode) {
        0 -> 1
        1 -> 2
        2 -> 3
        3 -> 4
        4 -> 5
        5 -> 6
        6 -> 7
        7 -> 8
        8 -> 9
        9 -> 10
        10 -> 11
        11 -> 12
        12 -> 13
        13 -> 14
        14 -> 15
        16 -> 17
        else -> 0
    }

fun ContentScale.name(): String {
    // Compares against the built-in ContentScale instances. Any other implementation falls to else
    // and shows its toString.
    return when (this) {
        ContentScale.FillWidth -> "FillWidth"
        ContentScale.FillHeight -> "FillHeight"
        ContentScale.FillBounds -> "FillBounds"
        ContentScale.Fit -> "Fit"
        ContentScale.Crop -> "Crop"
        ContentScale.Inside -> "Inside"
        ContentScale.None -> "None"
        else -> "Unknown ContentScaleCompat: $this"
    }
}

/**
 * The write order defines the binary layout, so a reader must read the same fields in the same
 * order. Optional parts are guarded by presence flags: the stored RAM block and, nested inside it,
 * the identity block.
 */
@Throws(IOException::class)
fun writeTaskState(output: DataOutputStream, event: LumixCapture) {
    output.writeInt(event.eventCode)
    output.writeLong(event.handle)
    output.writeLong(event.cardEpoch)
    output.writeBoolean(event.cardReadRetry)
    val ram = event.storedRam
    // A false flag writes nothing more for the block, so the record is shorter.
    output.writeBoolean(ram != null)
    if (ram != null) {
        output.writeLong(ram.objectHandle)
        output.writeUTF(ram.filename)
        output.writeLong(ram.size)
        output.writeLong(ram.captureDate)
        output.writeInt(ram.rating)
        output.writeInt(ram.format)
        output.writeInt(ram.storageId)
        output.writeLong(ram.parentHandle)
        writeNullableString(output, ram.captureTimeRaw)
        output.writeLong(ram.liveCanonSessionId)
        output.writeBoolean(ram.lumixRamLocalOnly)
        val identity = ram.identity
        output.writeBoolean(identity != null)
        if (identity != null) {
            output.writeUTF(identity.photoId)
            output.writeUTF(identity.connectionToken)
            output.writeLong(identity.cameraSessionId)
            output.writeInt(identity.storageId)
            output.writeLong(identity.objectHandle)
            output.writeLong(identity.objectEpoch)
            output.writeUTF(identity.sourceKind)
            output.writeLong(identity.parentHandle)
            writeNullableString(output, identity.directoryPath)
            writeNullableString(output, identity.cameraEvidence)
            writeNullableString(output, identity.cardEvidence)
            output.writeLong(identity.sizeBytes)
            writeNullableString(output, identity.captureTimeRaw)
            output.writeLong(identity.contentVersion)
        }
    }
}

/**
 * Returns an immutable one-element list; add or set throw UnsupportedOperationException.
 */
fun <T> list(value: T): List<T> = Collections.singletonList(value)

fun ArrayList<*>.formatList(): String {
    // Gives "[a,b]" with no spaces, "[]" when empty, and "null" for null items.
    return joinToString(",", "[", "]") { item -> item.toString() }
}

/**
 * Gives "[leftxtop,rightxbottom]", so IntRect(0, 0, 100, 50) prints "[0x0,100x50]".
 */
fun formatSize(packed: IntRect): String = "[${packed.left}x${packed.top}," +
        "${packed.right}x${packed.bottom}]"

/**
 * Clips to bounds, then applies scale and translation as separate layers, each with its own
 * transform origin. A rotation layer is added only when extraLayer is true. Each layer block reads
 * userTransform when it runs, not when zoomLayers builds the chain.
 */
fun Modifier.zoomLayers(state: ZoomableCore, extraLayer: Boolean): Modifier {
    val modifier = clipToBounds()
        .graphicsLayer(zoomLayer(state, 0))
        .graphicsLayer(zoomLayer(state, 1))
    return if (extraLayer) modifier.graphicsLayer(zoomLayer(state, 2)) else modifier
}

// Layer 0 scales about the scale origin, layer 1 moves by the offset, layer 2 rotates about the rotation origin.
private fun zoomLayer(state: ZoomableCore, kind: Int): GraphicsLayerScope.() -> Unit = {
    val transform = state.userTransform
    when (kind) {
        // Any kind other than 0 or 1 takes the rotation branch; zoomLayers passes only 0, 1 and 2.
        0 -> {
            scaleX = transform.scale.scaleX
            scaleY = transform.scale.scaleY
            transformOrigin = transform.scaleOrigin
        }
        1 -> {
            translationX = transform.offset.x
            translationY = transform.offset.y
        }
        else -> {
            rotationZ = transform.rotation
            transformOrigin = transform.rotationOrigin
        }
    }
}

/**
 * 返回 0 表示已授权，-1 表示未授权，-2 表示被 AppOps 拒绝。
 */
fun checkSelfPermission(context: Context, permission: String): Int {
    val pid = android.os.Process.myPid()
    val uid = android.os.Process.myUid()
    var packageName: String? = context.packageName
    // The runtime grant for this process is checked first, and a denial returns -1 without looking
    // at app-ops.
    if (context.checkPermission(permission, pid, uid) == -1) {
        return -1
    }
    // Permissions with no app-op skip to granted once the runtime check has passed.
    val op = AppOpsManagerCompat.permissionToOp(permission)
    if (op != null) {
        // The package name normally comes from the context. Otherwise the first package of the uid
        // is used, and -1 is returned when the uid has none.
        if (packageName == null) {
            val packagesForUid = context.packageManager.getPackagesForUid(uid)
            if (packagesForUid == null || packagesForUid.isEmpty()) {
                return -1
            }
            packageName = packagesForUid[0]
        }
        val currentUid = android.os.Process.myUid()
        val currentPackageName = context.packageName
        val mode: Int
        // Both uids come from myUid, so only the package name decides the branch. Here the op is
        // checked for the calling uid and, if that gives mode 0, again for this uid with
        // opPackageName; any other mode returns -2.
        if (currentUid == uid && currentPackageName == packageName) {
            val manager = context.getSystemService(AppOpsManager::class.java)!!
            var opMode = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName)
            if (opMode == 0) {
                opMode = manager.checkOpNoThrow(op, uid, context.opPackageName)
            }
            mode = opMode
        } else {
            // For another package, the check goes through AppOpsManagerCompat's proxy note
            // instead.
            mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName)
        }
        if (mode != 0) {
            return -2
        }
    }
    return 0
}

fun deadlineNanos(timeoutMillis: Long): Long {
    // A negative timeout counts as zero, so the deadline is now; 250 ms gives nanoTime plus
    // 250_000_000.
    val clamped = if (timeoutMillis < 0L) 0L else timeoutMillis
    return System.nanoTime() + clamped * 1_000_000L
}

// 距离截止时间的剩余毫秒数，至少为 1
fun remainingMillis(deadlineNanos: Long): Long {
    // Anything under 1 ms, including a deadline already passed, becomes 1 ms; otherwise the value
    // is truncated, so 2_999_999 ns gives 2.
    val remaining = deadlineNanos - System.nanoTime()
    return (if (remaining < 1_000_000L) 1_000_000L else remaining) / 1_000_000L
}

/**
 * Callback shape for loading a MetadataRepo: subclasses receive either the loaded repo in onResult
 * or the error in onFailure.
 */
abstract class AppUtils {
    abstract fun onFailure(error: Throwable)

    abstract fun onResult(result: MetadataRepo)
}
