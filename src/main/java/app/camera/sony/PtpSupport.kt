/*
 * PTP helpers that work together. Two wrappers run an IN-data transaction on a CommandChannel with
 * a 30 second timeout and map Success, ProtocolError and TransportError to data, null or an
 * exception. A parser reads a little-endian, count-prefixed uint32 array. A breadth-first walker
 * gathers LibraryObjects across directories within depth and count limits. A filter decides from
 * format code, extension and MIME type whether an object is a convertible image.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.CameraHandoffException
import camera.ptp.DataDirection
import camera.ptp.ProtocolError
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import camera.ptp.TransportError
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Returns the data phase on success and null on a protocol error. A transport error throws
 * CameraHandoffException tagged with the given stage and the response code in lowercase hex.
 */
suspend fun sendCommand(
    below: CommandChannel,
    stage: String,
    opCode: Int,
    params: IntArray
): ByteArray? {
    val result = below.execute(
        spec = PtpTransactionSpec(
            opCode = opCode,
            params = params,
            dataPhase = DataDirection.IN,
            timeoutMs = 30000,
            retryPolicy = Access.RECEIVE_ONLY
        )
    )
    return when (result) {
        is Success -> result.commandResult.data
        is ProtocolError -> null
        is TransportError -> throw CameraHandoffException(
            stage,
            "${result.transportError.message}, response=0x${
                result.commandResult.responseCode.toString(16)
            }"
        )
    }
}

/**
 * Reads a count and then that many values. For example, 8 bytes with count 1 yield one value,
 * while count 2 would need 8 bytes after the count and throws.
 */
fun parseUInt32Array(data: ByteArray, limit: Int): ArrayList<Int> {
    if (data.size < UInt.SIZE_BYTES) {
        throw CameraHandoffException("uint32_array", "payload too short")
    }
    val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // A count with its top bit set reads as negative and is rejected below.
    val count = buffer.int
    val remaining = buffer.remaining()
    // Multiplying as Long keeps a very large count from overflowing the size check.
    if (count < 0 || count > limit || remaining.toLong() < count.toLong() * UInt.SIZE_BYTES.toLong()) {
        throw CameraHandoffException("uint32_array", "count=$count limit=$limit remaining=$remaining")
    }
    val values = ArrayList<Int>(count)
    repeat(count) { values.add(buffer.int) }
    return values
}

// Breadth-first walk over the directories; a directory whose request fails with PtpError is skipped.
suspend fun enumerateObjects(
    roots: List<Long>,
    maxDepth: Int,
    maxObjects: Int,
    fetchDirectory: suspend (Long, Int) -> SonyPtpParseResult,
    onDirectorySkipped: (Long) -> Unit
): SonyPtpMtpEnumerationResult {
    // seenDirectories stops revisits when a directory is reachable from several parents.
    // objectsByHandle keeps the first object for each handle, in discovery order.
    val seenDirectories = LinkedHashSet<Long>()
    val objectsByHandle = LinkedHashMap<Long, LibraryObject>()
    val directories = ArrayDeque<Pair<Long, Int>>()
    for (root in roots) {
        directories.addLast(root to 0)
    }
    var lastSkippedDirectory = 0L
    var skippedDirectories = 0
    var acceptedResponses = 0

    while (directories.isNotEmpty()) {
        // Roots start at depth 0, and each child is queued at its parent's depth plus one.
        val (directory, curDepth) = directories.removeFirst()
        // A directory queued twice before its first visit is dropped on the second dequeue.
        if (!seenDirectories.add(directory)) continue
        // Too deep aborts the whole walk rather than pruning the branch. With maxDepth 2, a
        // directory at depth 3 throws.
        if (curDepth > maxDepth) {
            throw CameraHandoffException("923c_depth", "depth=$curDepth limit=$maxDepth")
        }
        // Once the limit is reached, any further directory throws, even one that would be empty.
        val remaining = maxObjects - objectsByHandle.size
        if (remaining <= 0) {
            throw CameraHandoffException("923c_total", "limit=$maxObjects")
        }
        val response = try {
            fetchDirectory(directory, remaining)
        } catch (e: PtpError) {
            skippedDirectories++
            onDirectorySkipped(directory)
            lastSkippedDirectory = directory
            continue
        }
        // Counting answered directories lets an all-failed walk be told apart from an empty tree.
        acceptedResponses++
        for (entry in response.objects as List<LibraryObject>) {
            // A duplicate handle keeps its first entry and does not raise the count.
            objectsByHandle.putIfAbsent(entry.objectHandle, entry)
        }
        // This check runs after merging because fetchDirectory may return more objects than the
        // remaining count it was given.
        if (objectsByHandle.size > maxObjects) {
            throw CameraHandoffException("923c_total", "count=${objectsByHandle.size} limit=$maxObjects")
        }
        for (childDir in response.childDirectories as List<Long>) {
            // Only visited directories are filtered here; duplicates that are still queued are
            // caught at dequeue.
            if (childDir !in seenDirectories) {
                directories.addLast(childDir to curDepth + 1)
            }
        }
    }
    // An empty roots list returns an empty result; the walk throws only when at least one
    // directory was tried and every one was skipped.
    if (acceptedResponses == 0 && skippedDirectories > 0) {
        throw CameraHandoffException("923c_response", "all directories failed: skipped=$skippedDirectories")
    }
    return SonyPtpMtpEnumerationResult(
        objects = objectsByHandle.values.toList(),
        skippedDirectories = skippedDirectories,
        lastSkippedDirectory = lastSkippedDirectory
    )
}

/**
 * With enforceSuccess false, both error kinds return null. With it true, errors throw with a stage
 * built from the opcode in hex, so 0x1007 gives 1007_response or 1007_transport.
 */
suspend fun sendRequest(
    below: CommandChannel,
    opCode: Int,
    params: IntArray = IntArray(0),
    enforceSuccess: Boolean = false
): ByteArray? {
    val result = below.execute(
        spec = PtpTransactionSpec(
            opCode = opCode,
            params = params,
            dataPhase = DataDirection.IN,
            timeoutMs = 30000,
            retryPolicy = Access.RECEIVE_ONLY
        )
    )
    return when (result) {
        is Success -> result.commandResult.data
        is ProtocolError -> {
            if (enforceSuccess) {
                val stage = "${opCode.toString(16)}_response"
                val responseCode = result.commandResult.responseCode
                // 0x2019 is the DeviceBusy response
                if (responseCode == 0x2019) {
                    // A PtpError is what enumerateObjects catches to skip a directory;
                    // CameraHandoffException is not caught there and ends the walk.
                    throw PtpError(stage, "DeviceBusy retries exhausted")
                }
                throw CameraHandoffException(stage, "response=0x${responseCode.toString(16)}")
            }
            null
        }

        is TransportError -> {
            if (enforceSuccess) {
                throw CameraHandoffException(
                    "${opCode.toString(16)}_transport",
                    "${result.transportError.message}, response=0x${
                        result.commandResult.responseCode.toString(16)
                    }"
                )
            }
            null
        }
    }
}

/**
 * Entries are uppercase because extensions are uppercased before lookup.
 */
val IMAGE_EXTENSIONS = setOf("JPG", "JPEG", "HIF", "HEIF", "PNG", "BMP", "GIF", "TIF", "TIFF")

val RAW_EXTENSIONS = setOf(
    "ARW", "SR2", "SRF", "DNG", "RAW", "NEF", "NRW", "CR2", "CR3", "RAF", "ORF", "RW2", "PEF"
)

val IMAGE_FORMAT_CODES = setOf(0x3801, 0x3808, 0x380D, 0x3804, 0x3807, 0x380B, 0x3812)

/**
 * Exclusions are checked first. After that, an image MIME type decides on its own; otherwise a
 * listed format code or extension is needed.
 */
internal fun LibraryObject.isConvertibleImage(): Boolean {
    // A name without a dot gives an empty extension, which matches no set. For example, photo.arw
    // becomes ARW and is excluded.
    val ext = filename.substringAfterLast('.', "")
    val upperExt = ext.uppercase()
    // Raw, association and other excluded formats are never converted.
    if (objectFormat in 0xB100 until 0xB200 ||
        objectFormat == 0x3802 ||
        upperExt in RAW_EXTENSIONS ||
        objectFormat == 0x3001 ||
        objectFormat == 0x300A ||
        objectFormat == 0x300B ||
        objectFormat == 0xB982 ||
        objectFormat in 0xB980 until 0xBA00
    ) {
        return false
    }
    val mime = mimeType?.lowercase()
    // A MIME type that is present but not image/ falls through to the format and extension checks.
    return if (mime != null && mime.startsWith("image/")) {
        // For example, image/x-sony-arw is rejected here even though its format code passed the
        // exclusions.
        !(mime.contains("raw") || mime.contains("arw"))
    } else {
        objectFormat in IMAGE_FORMAT_CODES || upperExt in IMAGE_EXTENSIONS
    }
}
