package app.camera3

import app.camera.TransportStage

/** 传输层坏死后发布的有限重连事件（deviceKey 为 "vendorId:productId"）。 */
data class TransportDeadEvent(
    val deviceKey: String,
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val generation: Long,
    val action: String?,
    val opCode: Int?,
    val stage: TransportStage,
    val reason: String,
)
