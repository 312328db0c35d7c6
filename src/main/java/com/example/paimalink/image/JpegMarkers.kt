package com.example.paimalink.image

/** True when a JPEG start-of-image marker (FF D8) stands at [offset]. */
fun ByteArray.hasJpegSoi(offset: Int): Boolean =
    offset >= 0 && size >= offset + 2 && this[offset] == 0xFF.toByte() && this[offset + 1] == 0xD8.toByte()
