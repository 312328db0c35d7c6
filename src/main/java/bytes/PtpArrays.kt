package bytes

import java.nio.ByteBuffer

/** A PTP code array as DeviceInfo and 0x90CA carry it: a UINT32 count, then that many UINT16 codes. */
fun ByteBuffer.rU32Array(): List<Int> {
    val count = int
    require(count in 0..remaining() / 2) { "PTP array is incomplete: count=$count, remaining=${remaining()}" }
    return List(count) { short.toInt() and 0xFFFF }
}
