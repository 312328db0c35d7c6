/*
 * Finds a 0–5 star rating in raw image bytes and returns -1 when none is found. It tries three
 * methods in turn. For JPEG data it first reads the XMP APP1 segment. Next it runs a regex search
 * over the whole buffer. Last it scans for a binary EXIF tag entry. The first method that finds a
 * value wins, and each method logs and swallows its own exceptions.
 */
package app.photo.util

import app.transfer3.PtpUtils
import com.example.paimalink.util.FileLogger

object ExifRatingParser {

    /**
     * 解析给定原始数据中 XMP 或类 EXIF 的 Rating 标签
     */
    fun parseRating(data: ByteArray): Int {
        // JPEG data is recognised only by the two start-of-image bytes FF D8.
        val isJpeg = data.size >= 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()
        if (isJpeg) {
            val jpegRating = parseJpegXmpSegmentRating(data)
            // A result of 0 from an XMP segment that has no rating also stops the search, so the
            // later scans never run.
            if (jpegRating >= 0) return jpegRating
        }

        try {
            // ISO-8859-1 maps every byte to exactly one char, so decoding cannot fail and the raw
            // XMP text stays readable.
            val dataStr = String(data, Charsets.ISO_8859_1)
            val patterns = listOf(
                Regex("xmp:Rating[^>]*>(\\d)"),
                Regex("Rating\"?\\s*[=>]\\s*\"?(\\d)"),
                Regex("<Rating>(\\d)</Rating>")
            )

            for (pattern in patterns) {
                val matcher = pattern.find(dataStr)
                if (matcher != null) {
                    // Only one digit is captured, so 6–9 are rejected and the next pattern is
                    // tried.
                    val value = matcher.groupValues[1].toIntOrNull() ?: continue
                    if (value in 0..5) {
                        FileLogger.d("ExifRatingParser", "XMP Rating 匹配(正则): pattern=${pattern.pattern}, value=$value")
                        return value
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.v("ExifRatingParser", "XMP 正则搜索失败: ${e.message}")
        }

        try {
            // The bound keeps i+3 in range; when data has 8 or fewer bytes, the range is empty.
            for (i in 0 until (data.size - 8)) {
                // Little-endian entry for tag 0x4746: the value field starts 8 bytes after the
                // tag, so its low byte is at i+8.
                if (data[i] == 0x46.toByte() && data[i + 1] == 0x47.toByte() &&
                    data[i + 2] == 0x03.toByte() && data[i + 3] == 0x00.toByte()) {
                    if (i + 8 < data.size) {
                        val ratingValue = data[i + 8].toInt() and 0xFF
                        if (ratingValue in 0..5) {
                            FileLogger.d("ExifRatingParser", "EXIF Tag 0x4746 Rating=$ratingValue (offset=$i)")
                            return ratingValue
                        }
                    }
                }
                // Big-endian form of the same entry: the low byte of the value sits one byte
                // later, at i+9.
                if (data[i] == 0x47.toByte() && data[i + 1] == 0x46.toByte() &&
                    data[i + 2] == 0x00.toByte() && data[i + 3] == 0x03.toByte()) {
                    if (i + 9 < data.size) {
                        val ratingValue = data[i + 9].toInt() and 0xFF
                        if (ratingValue in 0..5) {
                            FileLogger.d("ExifRatingParser", "EXIF Tag 0x4746 (BE) Rating=$ratingValue (offset=$i)")
                            return ratingValue
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.v("ExifRatingParser", "EXIF Tag 搜索失败: ${e.message}")
        }

        return -1
    }

    /**
     * Walks the JPEG marker segments after the SOI and returns the rating from the first APP1
     * segment that starts with the XMP namespace identifier. It returns -1 when it finds no such
     * segment or when an exception is caught.
     */
    private fun parseJpegXmpSegmentRating(data: ByteArray): Int {
        try {
            if (data.size < 12) return -1

            // The identifier is 29 bytes including its terminating NUL, so the XMP text begins 33
            // bytes after the marker.
            val xmpIdentifier = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)
            var i = 2

            while (i + 4 < data.size) {
                // Any byte other than FF at a segment boundary means the stream is not a marker
                // sequence, so the walk stops.
                if (data[i] != 0xFF.toByte()) break
                val marker = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
                // The big-endian length counts its own two bytes but not the marker.
                val segmentLength = ((data[i + 2].toInt() and 0xFF) shl 8) or (data[i + 3].toInt() and 0xFF)

                // Start-of-scan is followed by compressed image data, which has no further marker
                // segments to walk.
                if (marker == 0xFFDA) break

                if (marker == 0xFFE1 && i + 4 + xmpIdentifier.size < data.size) {
                    var isXmp = true
                    for (index in xmpIdentifier.indices) {
                        if (data[i + 4 + index] != xmpIdentifier[index]) {
                            isXmp = false
                            break
                        }
                    }

                    if (isXmp) {
                        val xmpStart = i + 4 + xmpIdentifier.size
                        // The segment ends at i+2+length, clipped to the buffer when the data is
                        // truncated.
                        val xmpEnd = minOf(i + 2 + segmentLength, data.size)
                        val xmpContent = String(data, xmpStart, xmpEnd - xmpStart, Charsets.UTF_8)

                        val attrPattern = Regex("xmp:Rating\\s*=\\s*[\"'](\\d)[\"']")
                        attrPattern.find(xmpContent)?.let { match ->
                            val value = match.groupValues[1].toIntOrNull() ?: 0
                            FileLogger.d("ExifRatingParser", "JPEG XMP segment 命中(属性): xmp:Rating=$value")
                            return PtpUtils.coerceIn(value, 0, 5)
                        }

                        val elemPattern = Regex("<xmp:Rating>\\s*(\\d)\\s*</xmp:Rating>")
                        elemPattern.find(xmpContent)?.let { match ->
                            val value = match.groupValues[1].toIntOrNull() ?: 0
                            FileLogger.d("ExifRatingParser", "JPEG XMP segment 命中(元素): xmp:Rating=$value")
                            return PtpUtils.coerceIn(value, 0, 5)
                        }

                        FileLogger.d("ExifRatingParser", "JPEG XMP segment 存在但未含 xmp:Rating，视为 0 星")
                        return 0
                    }
                }

                // A length below 2 cannot advance past the length field, so the walk stops to
                // avoid looping forever.
                if (segmentLength < 2) break
                // Example: at i=2 with length 0x0100, the next marker is read at 2+2+256=260.
                i += 2 + segmentLength
            }
        } catch (e: Exception) {
            FileLogger.v("ExifRatingParser", "JPEG XMP segment 解析失败: ${e.message}")
        }
        return -1
    }
}
