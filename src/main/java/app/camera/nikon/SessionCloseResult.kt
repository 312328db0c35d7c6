package app.camera.nikon

/** Nikon 关闭序列的两个响应码：D10B 复位（厂商步骤）与 CloseSession。 */
data class SessionCloseResult(
    val vendorCloseResponse: Int,
    val closeSessionResponse: Int,
)
