/*
 * Holds a PTP response code with optional data bytes and parameters. Equality and hashing compare
 * the arrays by content, not by identity.
 */
package camera.ptp

import java.util.Arrays

/**
 * PTP 命令执行结果。
 *
 * error 与 errorContext 恒为 null，只出现在 toString 中。
 */
data class CommandResult(
    val responseCode: Int,
    val data: ByteArray? = null,
    val params: IntArray = intArrayOf(),
) {
    /**
     * Only 0x2001 counts as OK, the same code EventCheckCommand treats as its success branch.
     */
    val isOk: Boolean get() = responseCode == 0x2001

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CommandResult
        if (responseCode != other.responseCode) return false
        // Two null data arrays compare equal, and null versus an empty array compare unequal.
        if (!data.contentEquals(other.data)) return false
        return params.contentEquals(other.params)
    }

    override fun hashCode(): Int {
        var result = responseCode
        result = 31 * result + (data?.contentHashCode() ?: 0)
        result = 31 * result + params.contentHashCode()
        // error 与 errorContext 各贡献 0
        return 31 * 31 * result
    }

    override fun toString(): String =
        "CommandResult(responseCode=$responseCode, data=${Arrays.toString(data)}, params=${Arrays.toString(params)}, error=null, errorContext=null)"
}
