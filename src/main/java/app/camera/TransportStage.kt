package app.camera

/** 传输层故障发生的阶段，由坏死原因文本推断。 */
enum class TransportStage {
    COMMAND_SEND,
    DATA_RECEIVE,
    RESPONSE_RECEIVE,
    PROTOCOL_DESYNC,
    UNKNOWN,
}
