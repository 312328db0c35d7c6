package com.example.paimalink.common

import com.example.paimalink.image.hasJpegSoi

object CoroutineUtils {
    /**
     * The JPEG of a live-view frame, from its SOI (FF D8) on; [useCrop] also cuts the bytes after
     * the last EOI (FF D9). Null when the frame holds no JPEG.
     */
    fun toDisplayJpeg(frame: ByteArray, useCrop: Boolean): ByteArray? {
        val start = frame.indices.firstOrNull { frame.hasJpegSoi(it) } ?: return null
        if (!useCrop) return frame.copyOfRange(start, frame.size)
        val end = (frame.size - 2 downTo start + 2).firstOrNull {
            frame[it] == 0xFF.toByte() && frame[it + 1] == 0xD9.toByte()
        } ?: return null
        return frame.copyOfRange(start, end + 2)
    }
}
