package app.camera3

import model.PhotoRow

/** 头信息 */
data class Head(
    val process: String,
    val session: Long,
    val serial: String,
    val observedDate: Long,
    val row: PhotoRow,
    val digest: ByteArray
)
