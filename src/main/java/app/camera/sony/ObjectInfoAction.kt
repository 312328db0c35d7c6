/*
 * Fetches metadata for one camera object and builds a LibraryObject from it, with mode choosing
 * how the request is made. Mode 0 sends 0x1008 through sendCommand and parses a fixed-layout
 * ObjectInfo dataset read little-endian. Any other mode sends 0x9805 through sendRequest and picks
 * values out of the property list parsed by PtpUtils. Either path returns null when its send
 * helper yields null. formatCode is the fallback value on both paths.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ObjectInfoAction(
    val formatCode: Int,
    val mode: Int,
    val objectHandle: Long,
) : Action {

    override val name: String =
        if (mode == 1) "SonySwitchableObjectInfoAction($objectHandle)" else "SonyStandardObjectInfoAction($objectHandle)"

    override suspend fun execute(channel: CommandChannel): Any? {
        if (mode == 0) {
            val data = sendCommand(
                below = channel,
                stage = "standard_mtp_object_info_transport",
                opCode = 0x1008,
                params = intArrayOf(objectHandle.toInt())
            ) ?: return null
            return parseStandardObjectInfo(
                objectHandle = objectHandle,
                data = data,
                formatCode = formatCode
            )
        }

        val data = sendRequest(
            below = channel,
            opCode = 0x9805,
            params = intArrayOf(objectHandle.toInt(), 0, 0, 0x0010, 0x00000000)
        ) ?: return null
        val properties = PtpUtils.parseDevicePropertyList(data)
        // Each property is looked up by code and cast. A value that is missing or of an unexpected
        // type falls to the default after the elvis operator, so a sparse list still yields an
        // object.
        val strictFormatCode = (PtpUtils.findPropertyValue(0xDC02, properties) as? Number)?.toInt() ?: 0x3000
        // Without a name property, the filename is built from the handle in uppercase hex: handle
        // 6699 gives SONY_1A2B.
        val fileName = (PtpUtils.findPropertyValue(0xDC07, properties) as? String) ?: "SONY_${objectHandle.toString(16).uppercase()}"
        val resolvedFormatCode = (PtpUtils.findPropertyValue(0xDC01, properties) as? Number)?.toInt() ?: formatCode
        val sizeBytes = (PtpUtils.findPropertyValue(0xDC04, properties) as? Number)?.toLong() ?: 0L
        // parseTimestampMillis receives null when the property is absent or is not a string.
        val captureTimestamp = PtpUtils.parseTimestampMillis(PtpUtils.findPropertyValue(0xDC08, properties) as? String)
        val width = ((PtpUtils.findPropertyValue(0xDC87, properties) as? Number)?.toInt()) ?: 0
        val height = ((PtpUtils.findPropertyValue(0xDC88, properties) as? Number)?.toInt()) ?: 0
        return LibraryObject(
            storageId = resolvedFormatCode,
            objectHandle = objectHandle,
            filename = fileName,
            objectFormat = strictFormatCode,
            sizeBytes = sizeBytes,
            captureTimestamp = captureTimestamp,
            width = width,
            height = height,
            thumbnailAvailable = true,
            mimeType = PtpUtils.mimeTypeFor(strictFormatCode, fileName)
        )
    }

    private fun parseStandardObjectInfo(
        objectHandle: Long,
        data: ByteArray,
        formatCode: Int
    ): LibraryObject? {
        // 按 PTP ObjectInfo 数据集的字段顺序读取，未使用的字段直接跳过
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // The 52 bytes cover the fixed fields read below, eleven 4-byte ints and four 2-byte
        // shorts (44 + 8), and end just before the filename string.
        PtpUtils.requireRemaining(buffer, 52, "1008_object_info")
        val storageId = buffer.int
        // Masking keeps the 16-bit format code unsigned, so a short of -1 becomes 0xFFFF.
        val objectFormat = buffer.short.toInt() and 0xFFFF
        buffer.short
        // Sizes are unsigned 32-bit values in the data, and masking keeps them positive: a raw int
        // of -1 becomes 4294967295.
        val compressedSize = buffer.int.toLong() and 0xFFFFFFFFL
        buffer.short
        val thumbCompressedSize = buffer.int.toLong() and 0xFFFFFFFFL
        buffer.int
        buffer.int
        val pixelWidth = buffer.int
        val pixelHeight = buffer.int
        buffer.int
        buffer.int
        buffer.short
        buffer.int
        buffer.int
        val filename = PtpUtils.readPtpString(buffer, index = -1)
            .ifEmpty { "SONY_${objectHandle.toString(16).uppercase()}" }

        // The capture date string is read only if bytes remain after the filename; otherwise an
        // empty string goes to the timestamp parser.
        val captureDate = if (buffer.hasRemaining()) {
            PtpUtils.readPtpString(buffer, index = -2)
        } else {
            ""
        }
        val captureTimestamp = PtpUtils.parseTimestampMillis(captureDate)

        // The thumbnail is marked available only when the reported thumbnail size is greater than
        // zero.
        return LibraryObject(
            storageId = storageId,
            objectHandle = objectHandle,
            filename = filename,
            objectFormat = objectFormat,
            sizeBytes = compressedSize,
            captureTimestamp = captureTimestamp,
            width = pixelWidth,
            height = pixelHeight,
            thumbnailAvailable = thumbCompressedSize > 0,
            mimeType = PtpUtils.mimeTypeFor(objectFormat, filename)
        ).let { entry ->
            // 设备返回的存储 ID 为 0 时改用构造时传入的值
            if (entry.storageId == 0) entry.copy(storageId = formatCode) else entry
        }
    }

    override val priority: Priority = SonyCommandType.PAGE_METADATA.priority

    override val isCancellable: Boolean = true

    override fun encode(): String? = null
}
