package usb.transport

/**
 * 厂商 CommandWorker 报给传输层的单次收发结果。
 */
enum class PacketOutcome {
    FIRST_PACKET_SUCCESS,
    RECEIVED_DATA_SUCCESS,
    RECEIVED_ALL_ZLP,
    RECEIVED_INCOMPLETE,
    RECEIVED_FAILED,
    RECEIVED_QUEUE_FAILED,
    RECEIVED_OPERATION_TIMEOUT,
    SEND_COMMAND_FAILED,
}
