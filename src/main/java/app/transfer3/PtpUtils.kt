/*
 * Collects stateless helpers used across the transfer code: range and progression arithmetic,
 * duration encoding, parsing of a little-endian PTP DeviceInfo dataset, media format and JPEG
 * checks, and width/height sizes packed into one Long. It also holds stream copying and hashing,
 * clamping, JSON error-message mapping and a byte-string trie encoder. No helper keeps state
 * between calls. The only ordering rules are inside methods: parseDeviceInfo depends on
 * readPtpString and readUint16Array each advancing the same ByteBuffer past exactly what they
 * read.
 */
package app.transfer3

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner
import androidx.compose.ui.unit.IntSize
import app.camera.sony.SonyDeviceInfoSnapshot
import app.camera.sony.LibraryObject
import app.camera.cache.PhotoMetadata
import app.camera.PhotoInfo
import com.example.paimalink.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Protocol
import okio.Buffer
import okio.ByteString
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

object PtpUtils {

    /**
     * Swaps the bounds and negates the step, so 1..4 becomes the progression 4, 3, 2, 1.
     */
    fun reverse(range: IntRange): IntProgression =
        IntProgression.fromClosedRange(range.last, range.first, -range.step)

    /**
     * The given step must be positive, and its sign is then taken from the range's own step, so
     * the range's direction is kept.
     */
    fun step(range: IntRange, step: Int): IntProgression {
        if (step <= 0) {
            throw IllegalArgumentException("Step must be positive, was: $step.")
        }
        return IntProgression.fromClosedRange(range.first, range.last, if (range.step <= 0) -step else step)
    }

    fun until(from: Int, to: Int): IntRange {
        // When to is Int.MIN_VALUE, to - 1 would wrap around to Int.MAX_VALUE, so the empty range
        // is returned instead.
        if (to <= Int.MIN_VALUE) {
            return IntRange.EMPTY
        }
        return IntRange(from, to - 1)
    }

    fun downTo(from: Int, to: Int): IntProgression = IntProgression.fromClosedRange(from, to, -1)

    /**
     * Finds the last value actually reached when stepping from start toward end, using
     * non-negative remainders so negative bounds work. For example, start 0, end 10, step 3 gives
     * endMod 1, startMod 0, difference 1, so the result is 9. For start 10, end 0, step -3 the
     * result is 1. When start is already past end, end is returned unchanged.
     */
    fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
        if (step > 0) {
            if (start < end) {
                val endMod = (end % step).let { if (it < 0) it + step else it }
                val startMod = (start % step).let { if (it < 0) it + step else it }
                val difference = ((endMod - startMod) % step).let { if (it < 0) it + step else it }
                return end - difference
            }
        } else {
            if (step >= 0) {
                throw IllegalArgumentException("Step is zero.")
            }
            if (start > end) {
                val positiveStep = -step
                val startMod = (start % positiveStep).let { if (it < 0) it + positiveStep else it }
                val endMod = (end % positiveStep).let { if (it < 0) it + positiveStep else it }
                val difference = ((startMod - endMod) % positiveStep).let { if (it < 0) it + positiveStep else it }
                return difference + end
            }
        }
        return end
    }

    /**
     * The constant is converted from nanoseconds into the caller's unit to get a bound. Values
     * within that bound are stored as nanoseconds shifted left once, leaving the low bit 0: 5
     * seconds becomes 5,000,000,000 ns, returned as 10,000,000,000. Larger values are converted to
     * milliseconds, clamped, and flagged through shiftAndFlag.
     */
    fun durationOf(normalValue: Long, unit: DurationUnit): Long {
        val maxNanosInUnit = unit.toTimeUnit().convert(4611686018426999999L, DurationUnit.NANOSECONDS.toTimeUnit())
        if (-maxNanosInUnit <= normalValue && normalValue <= maxNanosInUnit) {
            return DurationUnit.NANOSECONDS.toTimeUnit().convert(normalValue, unit.toTimeUnit()) shl 1
        }
        return shiftAndFlag(
            coerceIn(
                DurationUnit.MILLISECONDS.toTimeUnit().convert(normalValue, unit.toTimeUnit()),
                -4611686018427387903L,
                4611686018427387903L
            )
        )
    }

    // Marks the raw value as a millisecond-based duration by setting the lowest bit.
    fun shiftAndFlag(value: Long): Long =
        ((value shl 1) + 1)

    /**
     * Counts items per filename with the last extension removed; a name with no dot is kept whole.
     * The linked map keeps keys in first-seen order. Kind 1 casts each item to LibraryObject and
     * lowercases the key, so "A.JPG" and "a.arw" both count under "a". Any other kind casts to
     * PhotoInfo and keeps the case. The IntRef is incremented in place, so the map is never
     * written again after the first insert.
     */
    fun groupingCounts(kind: Int, items: Iterable<*>): Map<String, Int> {
        val counts = linkedMapOf<String, Ref.IntRef>()
        when (kind) {
            1 -> items.forEach {
                val baseName = (it as LibraryObject).filename.let { name -> name.substringBeforeLast('.', name) }
                    .lowercase(Locale.ROOT)
                counts.getOrPut(baseName) { Ref.IntRef() }.element += 1
            }
            else -> items.forEach {
                val baseName = (it as PhotoInfo).filename.let { name -> name.substringBeforeLast('.', name) }
                counts.getOrPut(baseName) { Ref.IntRef() }.element += 1
            }
        }
        return counts.mapValues { (_, counter) -> counter.element }
    }

    /**
     * Looks up the platform method by reflection. An empty set is returned if the lookup or call
     * throws anything, if the call gives null, or if any element is not an IntArray.
     */
    fun getEmojiConsistencySet(): Set<*> {
        return try {
            val result = Class.forName("android.text.EmojiConsistency")
                .getMethod("getEmojiConsistencySet")
                .invoke(null)
            if (result == null) {
                return Collections.EMPTY_SET
            }
            val set = result as Set<*>
            if (set.all { it is IntArray }) set else Collections.EMPTY_SET
        } catch (e: Throwable) {
            Collections.EMPTY_SET
        }
    }

    /**
     * The exact-code checks run before the two range checks, so 47490 gives "MP4" rather than
     * "Video". Codes that match nothing are shown in hex, so 4660 gives "Unknown(0x1234)".
     */
    fun formatName(formatCode: Int): String {
        if (formatCode == 14337 || formatCode == 14344) return "JPEG"
        if (formatCode == 14349) return "TIFF"
        if (formatCode == 14338) return "TIFF/RAW"
        if (formatCode == 14347) return "PNG"
        if (formatCode == 14340) return "BMP"
        if (formatCode == 14343) return "GIF"
        if (formatCode == 12298) return "AVI"
        if (formatCode == 12299) return "MPEG"
        if (formatCode == 47490) return "MP4"
        if (formatCode == 12289) return "Folder"
        if (formatCode in 45312 until 45568) return "RAW"
        if (formatCode in 47488 until 47616) return "Video"
        return "Unknown(0x" + String.format("%04X", formatCode) + ")"
    }

    /**
     * The default lazy mode synchronizes initialization. lazyUnsafe does not, and fits only values
     * read from one thread.
     */
    fun <T> lazyLocked(initializer: () -> T): Lazy<T> = lazy(initializer = initializer)
    fun <T> lazyUnsafe(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    /**
     * Passing null removes this view's owner, so lookups from it fall through to its ancestors.
     */
    fun setViewTreeSavedStateOwner(view: View, owner: SavedStateRegistryOwner?) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, owner)
    }

    /**
     * Walks from the view up through parents for as long as they are Views. The nearest tagged
     * owner wins.
     */
    fun findViewTreeSavedStateOwner(view: View): SavedStateRegistryOwner? =
        generateSequence(view) { current -> current.parent as? View }
            .mapNotNull { current ->
                current.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
            }
            .firstOrNull()

    /**
     * True only when size and object handle are non-zero and captureDate is positive and not equal
     * to the one excluded constant.
     */
    fun hasValidDimensions(meta: PhotoMetadata): Boolean =
        meta.size != 0L && meta.objectHandle != 0L && meta.captureDate > 0L && meta.captureDate != 4294950913L

    /**
     * Writes each protocol name prefixed by a single length byte. For HTTP_1_1 and HTTP_2, whose
     * names are "http/1.1" and "h2", the output is 0x08 "http/1.1" 0x02 "h2", 12 bytes in all.
     */
    fun encodeProtocols(protocols: List<Protocol>): ByteArray {
        val buffer = Buffer()
        for (protocolName in toProtocolNames(protocols)) {
            buffer.writeByte(protocolName.length)
            buffer.writeUtf8(protocolName)
        }
        return buffer.readByteArray(buffer.size)
    }

    /**
     * HTTP_1_0 is removed, and the remaining protocols keep their order.
     */
    fun toProtocolNames(protocols: List<Protocol>): ArrayList<String> {
        val filtered = protocols.filter { it != Protocol.HTTP_1_0 }
        return filtered.mapTo(ArrayList(filtered.size)) { it.toString() }
    }

    /**
     * Reads PTP DeviceInfo fields in order from a little-endian buffer. The first 8 bytes are
     * skipped, then the vendor extension description and the FunctionalMode value are read and
     * discarded. Operations, events and properties are kept as sets, so duplicate codes collapse.
     * In the PTP dataset layout, the two discarded arrays are the capture and image format lists,
     * and the string discarded before the model is the manufacturer. Blank model or version
     * strings become null, and any trailing bytes are ignored.
     */
    internal fun parseDeviceInfo(data: ByteArray): SonyDeviceInfoSnapshot {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.remaining() < 8) throw IllegalArgumentException("DeviceInfo header is incomplete")
        buffer.position(8)
        readPtpString(buffer)
        if (buffer.remaining() < 2) throw IllegalArgumentException("DeviceInfo FunctionalMode is missing")
        buffer.short
        val operations = readUint16Array(buffer).toSet()
        val events = readUint16Array(buffer).toSet()
        val properties = readUint16Array(buffer).toSet()
        readUint16Array(buffer)
        readUint16Array(buffer)
        readPtpString(buffer)
        val model = readPtpString(buffer).let { text -> if (text.isBlank()) null else text }
        val deviceVersion = readPtpString(buffer).let { text -> if (text.isBlank()) null else text }
        return SonyDeviceInfoSnapshot(model, deviceVersion, operations, events, properties)
    }

    /**
     * The 4-byte count is limited to 0..10000, which keeps count * 2 from overflowing. The length
     * check then rejects truncated data before anything is read. Each value is masked to unsigned,
     * so a raw short of -1 becomes 65535.
     */
    fun readUint16Array(buffer: ByteBuffer): ArrayList<Int> {
        if (buffer.remaining() < 4) throw IllegalArgumentException("PTP UINT16 array count is missing")
        val count = buffer.int
        require(count in 0..10000) { "Invalid PTP UINT16 array count: $count" }
        if (buffer.remaining() < count * 2) {
            throw IllegalArgumentException("PTP UINT16 array is incomplete: count=$count, remaining=${buffer.remaining()}")
        }
        return ArrayList<Int>(count).apply {
            repeat(count) {
                add(buffer.short.toInt() and 0xffff)
            }
        }
    }

    fun readPtpString(buffer: ByteBuffer): String {
        if (!buffer.hasRemaining()) throw IllegalArgumentException("PTP string length is missing")
        // PTP strings are length-prefixed and include a UTF-16 null terminator.
        val charsWithNull = buffer.get().toInt() and 0xff
        // A zero length byte means an empty string and consumes only that one byte.
        if (charsWithNull == 0) return ""
        if (buffer.remaining() < charsWithNull * 2) {
            throw IllegalArgumentException("PTP string is incomplete: chars=$charsWithNull, remaining=${buffer.remaining()}")
        }
        // Every counted unit is consumed, including the terminator, so the buffer ends up just
        // past the string. The final unit and any zero unit are not appended: a length of 3 with
        // 'A', 'B', 0 gives "AB" after 7 bytes in total.
        return buildString {
            repeat(charsWithNull) { index ->
                val char = buffer.short.toInt() and 0xffff
                if (index + 1 < charsWithNull && char != 0) {
                    append(char.toChar())
                }
            }
        }
    }

    /**
     * Returns null when the object is null, the field is missing or JSON null, or asString throws
     * because the field is not a primitive.
     */
    fun getStringField(error: JsonObject?, fieldName: String): String? =
        runCatching { error?.get(fieldName)?.takeIf { !it.isJsonNull }?.asString }.getOrNull()

    /**
     * A null body is parsed as the empty string, which fails. Any parse failure, a non-object
     * root, or an "error" member that is not an object gives null. A missing "error" member also
     * gives null.
     */
    fun parseErrorJson(body: String?): JsonObject? =
        runCatching { JsonParser.parseString(body ?: "").asJsonObject.getAsJsonObject("error") }.getOrNull()

    /**
     * Maps known proof error codes to fixed user-facing messages. The INVALID and REQUIRED codes
     * share one message, and unknown or absent codes give null.
     */
    fun proofErrorMessage(error: JsonObject?): String? {
        return when (getStringField(error, "code")) {
            "PHONE_REQUEST_PROOF_UNAVAILABLE" ->
                "\u8bf7\u6c42\u9a8c\u8bc1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
            "PHONE_REQUEST_PROOF_REPLAY" ->
                "\u64cd\u4f5c\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u6838\u5bf9\u6700\u65b0\u72b6\u6001\uff0c\u52ff\u91cd\u590d\u63d0\u4ea4"
            "PHONE_REQUEST_PROOF_EXPIRED" ->
                "\u8bf7\u6c42\u5df2\u8fc7\u671f\u6216\u624b\u673a\u65f6\u95f4\u4e0d\u51c6\u786e\uff0c\u8bf7\u5f00\u542f\u81ea\u52a8\u6821\u65f6\u540e\u91cd\u8bd5"
            "PHONE_REQUEST_PROOF_INVALID", "PHONE_REQUEST_PROOF_REQUIRED" ->
                "\u8bf7\u6c42\u9a8c\u8bc1\u672a\u901a\u8fc7\uff0c\u8bf7\u786e\u8ba4\u4f7f\u7528\u6700\u65b0\u5b98\u65b9\u7248\u672c\u540e\u91cd\u8bd5"
            else -> null
        }
    }

    fun isDownloadableJpeg(info: PhotoInfo): Boolean =
        info.objectHandle != 0L && isJpegObject(info)

    /**
     * The folder, RAW and video flags win over everything else. Any defined format counts as JPEG
     * only for the same two codes that formatName labels JPEG.
     */
    fun isJpegObject(info: PhotoInfo): Boolean {
        if (info.isFolder || info.isRawImage || info.isVideo) return false
        val format = info.format
        if (format != 0 && format != 12288) {
            return format == 14337 || format == 14344
        }
        // Undefined formats fall back to the file extension.
        val ext = info.filename.substringAfterLast('.', "")
        return ext.equals("jpg", ignoreCase = true) || ext.equals("jpeg", ignoreCase = true)
    }

    /**
     * Clears indices from fromIndex up to, but not including, toIndex.
     */
    fun resetRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
        for (index in fromIndex until toIndex) {
            array[index] = null
        }
    }

    // Sizes are packed as width in the high 32 bits and height in the low 32 bits.
    fun isNonEmptySize(value: Long): Boolean =
        (value shr 32).toInt() > 0 && (value and 0xFFFFFFFFL).toInt() > 0

    fun isEmptySize(value: Long): Boolean =
        (value shr 32).toInt() <= 0 || (value and 0xFFFFFFFFL).toInt() <= 0

    /**
     * Height is masked so that a negative height cannot sign-extend over the width bits.
     * packSize(4000, 3000) formats as "4000x3000".
     */
    fun packSize(w: Int, h: Int): Long =
        (w.toLong() shl 32) or (h.toLong() and 0xFFFFFFFFL)

    fun formatSize(value: Long): String =
        "${(value shr 32).toInt()}x${(value and 0xFFFFFFFFL).toInt()}"

    /**
     * Any angle that is not a multiple of 180 swaps width and height, including -90 and 270. So
     * 4000x3000 at 90 degrees becomes 3000x4000.
     */
    fun rotateSize(degrees: Int, value: Long): Long =
        if (degrees % 180 == 0) value else packSize((value and 0xFFFFFFFFL).toInt(), (value shr 32).toInt())

    fun toMediaSize(value: Long): IntSize =
        IntSize((value shr 32).toInt(), (value and 0xFFFFFFFFL).toInt())

    fun isDalvikVm(): Boolean = "Dalvik" == System.getProperty("java.vm.name")

    /**
     * Prints length elements starting at offset. An element that is the collection itself is
     * printed as a marker, which avoids endless recursion through its own toString.
     */
    fun subarrayContentToString(array: Array<Any?>, offset: Int, length: Int, thisCollection: Collection<*>): String {
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (index in 0 until length) {
            if (index > 0) {
                builder.append(", ")
            }
            val element = array[offset + index]
            if (element === thisCollection) {
                builder.append("(this Collection)")
            } else {
                builder.append(element)
            }
        }
        return builder.append("]").toString()
    }

    /**
     * Ordinals 0 to 13 map to 1 to 14. Every other value, including negative ones, maps to 0.
     */
    fun toOneBasedOrdinal(ordinal: Int): Int = when (ordinal) {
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
        else -> 0
    }

    /**
     * Wraps the key in quotes and percent-escapes line feed, carriage return and quote characters,
     * so a"b becomes "a%22b".
     */
    fun appendQuotedString(builder: StringBuilder, key: String) {
        builder.append('"')
        for (index in 0 until key.length) {
            val ch = key[index]
            when (ch) {
                '\n' -> builder.append("%0A")
                '\r' -> builder.append("%0D")
                '"' -> builder.append("%22")
                else -> builder.append(ch)
            }
        }
        builder.append('"')
    }

    /**
     * Encodes the keys in byteStrings[fromIndex, toIndex) into node as 32-bit ints. All offsets
     * are counted in ints (size / 4) from nodeOffset. Keys sharing a byte are grouped by comparing
     * neighbours, so they must be adjacent, as in sorted input. A non-negative int is a result
     * index, and a negative int is minus the offset of a child node. prefixIndex is the index of a
     * key ending exactly here, or -1 if none does.
     */
    fun buildTrie(
        nodeOffset: Long,
        node: Buffer,
        byteStringOffset: Int,
        byteStrings: ArrayList<ByteString>,
        fromIndex: Int,
        toIndex: Int,
        indexes: ArrayList<Int>
    ) {
        require(fromIndex < toIndex)
        for (i in fromIndex until toIndex) {
            require(byteStrings[i].size >= byteStringOffset)
        }
        var from = fromIndex
        var firstKey: ByteString = byteStrings[from]
        val lastKey: ByteString = byteStrings[toIndex - 1]

        val prefixIndex: Int
        if (byteStringOffset == firstKey.size) {
            // The first key ends here, so this node terminates it.
            prefixIndex = indexes[from]
            from++
            firstKey = byteStrings[from]
        } else {
            prefixIndex = -1
        }

        if (firstKey[byteStringOffset] != lastKey[byteStringOffset]) {
            // Select node: one branch per distinct byte at this offset.
            var selectChoiceCount = 1
            for (i in from + 1 until toIndex) {
                if (byteStrings[i - 1][byteStringOffset] != byteStrings[i][byteStringOffset]) {
                    selectChoiceCount++
                }
            }
            // The children start after this node's 2 header ints, one choice byte per branch, and
            // one pointer per branch. They are built in a separate buffer and appended at the end.
            val childNodesOffset: Long = node.size / 4L + nodeOffset + 2 + selectChoiceCount * 2
            node.writeInt(selectChoiceCount)
            node.writeInt(prefixIndex)
            for (i in from until toIndex) {
                val rangeByte = byteStrings[i][byteStringOffset]
                if (i == from || rangeByte != byteStrings[i - 1][byteStringOffset]) {
                    node.writeInt(rangeByte.toInt() and 0xff)
                }
            }
            val childNodes = Buffer()
            var rangeStart = from
            while (rangeStart < toIndex) {
                val rangeByte = byteStrings[rangeStart][byteStringOffset]
                var rangeEnd = toIndex
                for (i in rangeStart + 1 until toIndex) {
                    if (rangeByte != byteStrings[i][byteStringOffset]) {
                        rangeEnd = i
                        break
                    }
                }

                // A branch holding a single key that ends right after this byte stores its index
                // directly, so no child node is needed.
                if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                    node.writeInt(indexes[rangeStart])
                } else {
                    node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                    buildTrie(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes)
                }
                rangeStart = rangeEnd
            }
            node.writeAll(childNodes)
        } else {
            // Scan node: all keys share the following bytes.
            val minByteCount = minOf(firstKey.size, lastKey.size)
            var scanByteCount = 0
            var i = byteStringOffset
            while (i < minByteCount && firstKey[i] == lastKey[i]) {
                scanByteCount++
                i++
            }
            val childNodesOffset: Long = node.size / 4L + nodeOffset + 2 + scanByteCount + 1L
            node.writeInt(-scanByteCount)
            node.writeInt(prefixIndex)
            val scanEnd = byteStringOffset + scanByteCount
            for (j in byteStringOffset until scanEnd) {
                node.writeInt(firstKey[j].toInt() and 0xff)
            }
            if (from + 1 == toIndex) {
                check(scanEnd == byteStrings[from].size)
                node.writeInt(indexes[from])
            } else {
                val childNodes = Buffer()
                // childNodes is still empty here, so the pointer is simply minus childNodesOffset.
                node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                buildTrie(childNodesOffset, childNodes, scanEnd, byteStrings, from, toIndex, indexes)
                node.writeAll(childNodes)
            }
        }
    }

    /**
     * Checked exceptions from close are ignored. Runtime exceptions are rethrown, and Errors are
     * never caught.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }
    }

    fun coerceAtMost(value: Int, maximumValue: Int): Int {
        if (value > maximumValue) {
            return maximumValue
        }
        return value
    }

    fun capAtThreeHundred(value: Long): Long {
        if (value > 300L) {
            return 300L
        }
        return value
    }

    fun coerceIn(value: Double, minimumValue: Double, maximumValue: Double): Double {
        if (minimumValue > maximumValue) {
            throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        }
        if (value < minimumValue) return minimumValue
        if (value > maximumValue) return maximumValue
        return value
    }

    fun coerceIn(value: Float, minimumValue: Float, maximumValue: Float): Float {
        if (minimumValue > maximumValue) {
            throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        }
        if (value < minimumValue) return minimumValue
        if (value > maximumValue) return maximumValue
        return value
    }

    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
        if (minimumValue > maximumValue) {
            throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        }
        if (value < minimumValue) return minimumValue
        if (value > maximumValue) return maximumValue
        return value
    }

    fun coerceIn(value: Long, minimumValue: Long, maximumValue: Long): Long {
        if (minimumValue > maximumValue) {
            throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        }
        if (value < minimumValue) return minimumValue
        if (value > maximumValue) return maximumValue
        return value
    }

    /**
     * For floating ranges, isEmpty treats NaN bounds as empty, so they throw. A NaN value fails
     * both comparisons and is returned unchanged.
     */
    fun <T : Comparable<T>> coerceIn(value: T, range: ClosedFloatingPointRange<T>): T {
        if (range.isEmpty()) {
            throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")
        }
        if (range.lessThanOrEquals(value, range.start) && !range.lessThanOrEquals(range.start, value)) {
            return range.start
        }
        return if (range.lessThanOrEquals(range.endInclusive, value) && !range.lessThanOrEquals(value, range.endInclusive)) {
            range.endInclusive
        } else {
            value
        }
    }

    /**
     * Cancellation is checked only before starting. Once started, the read and the forward run on
     * the IO dispatcher and are not interrupted if the caller is cancelled. The target's result is
     * discarded, and the source bytes are returned.
     */
    suspend fun runStorageDetection(source: suspend () -> ByteArray?, target: suspend (ByteArray) -> Any?): Any? {
        coroutineContext.ensureActive()
        // Only non-empty data is forwarded and returned; null or empty gives null.
        return withContext(NonCancellable + Dispatchers.IO) {
            source()?.takeIf { it.isNotEmpty() }?.also { target(it) }
        }
    }

    /**
     * An IntArray is widened into a new LongArray. A LongArray is returned as the same instance,
     * and anything else gives null.
     */
    fun toLongArray(value: Serializable?): LongArray? {
        if (value is IntArray) {
            val result = LongArray(value.size)
            for (index in value.indices) {
                result[index] = value[index].toLong()
            }
            return result
        }
        if (value is LongArray) {
            return value
        }
        return null
    }

    /**
     * Scales, rounds to the nearest whole number, and scales back in Double. For example, 1.2345f
     * with 2 decimals gives 123.45, rounded to 123, so the result is 1.23.
     */
    fun roundToDecimals(value: Float, decimals: Int): Float {
        if (value.isNaN()) return value
        val factor = 10.0.pow(decimals)
        return (kotlin.math.round(value * factor) / factor).toFloat()
    }

    /**
     * Only the widths are compared. The ratio is floored at 1, and its log2 is rounded to give a
     * power of two. Width 4000 against target 1000 gives 4, and 3000 against 1000 gives ratio 3,
     * log2 1.58, rounded to 2, so the result is 4. An empty size or a non-positive multipleOf
     * gives 0.
     */
    fun calculateSampleSize(
        originalSize: Long,
        targetSize: Long,
        multipleOf: Float
    ): Int {
        if (isEmptySize(originalSize) || isEmptySize(targetSize) || multipleOf <= 0f) return 0

        val ratio = ((originalSize shr 32).toInt() / ((targetSize shr 32).toInt() * multipleOf)).coerceAtLeast(1f)
        val sampleSize = 2.0.pow(log2(ratio.toDouble()).toFloat().roundToInt()).toInt()
        return if (sampleSize < 1) 1 else sampleSize
    }

    /**
     * Hashes in 16 KiB chunks until end of stream. The stream is not closed here, so the caller
     * still owns it.
     */
    fun sha256(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16384)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest()
    }

    /**
     * A null prefix gives false, and an empty prefix gives true.
     */
    fun startsWith(bytes: ByteArray, prefix: ByteArray?): Boolean {
        if (prefix == null || bytes.size < prefix.size) return false
        for (index in prefix.indices) {
            if (bytes[index] != prefix[index]) return false
        }
        return true
    }

    @Throws(IOException::class)
    fun copyWithBuffer(input: InputStream, output: OutputStream, bufferSize: Int): Long {
        val buffer = ByteArray(bufferSize)
        var total = 0L
        var len: Int
        while (true) {
            len = input.read(buffer)
            if (len < 0) break
            output.write(buffer, 0, len)
            total += len
        }
        return total
    }

    fun readAllBytes(input: InputStream): ByteArray {
        // available() is only used as an initial capacity hint. The copy still runs until end of
        // stream.
        val out = ByteArrayOutputStream(max(DEFAULT_BUFFER_SIZE, input.available()))
        copyWithBuffer(input, out, DEFAULT_BUFFER_SIZE)
        return out.toByteArray()
    }

    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(8 * 1024)
        var size: Int
        while ((input.read(buffer).also { size = it }) != -1) {
            output.write(buffer, 0, size)
        }
    }

    @Throws(IOException::class)
    fun copyExactly(input: InputStream, output: OutputStream, length: Int) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var remaining = length
        while (remaining > 0) {
            val chunk = min(remaining, DEFAULT_BUFFER_SIZE)
            val read = input.read(buffer, 0, chunk)
            if (read != chunk) {
                throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
            }
            remaining -= read
            output.write(buffer, 0, read)
        }
    }

    /**
     * The finally block clears the progress flag when block returns, throws, or is cancelled.
     */
    suspend fun withProgress(setProgress: (Boolean) -> Unit, block: suspend () -> Unit) {
        setProgress(true)
        try {
            block()
        } finally {
            setProgress(false)
        }
    }
}
