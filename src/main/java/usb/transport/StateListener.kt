/*
 * A state callback that ignores every state it receives, whatever its kind.
 */
package usb.transport

/**
 * 绑定到传输层的状态回调，kind 选择回调种类
 */
internal class StateListener(
    private val kind: Int,
    private val transport: UsbTransportLayer
) : (Any) -> Unit {
    override fun invoke(state: Any) {
        // 各种类均不处理收到的状态
    }
}
