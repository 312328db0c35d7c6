/*
 * Describes one camera storage and turns its description and type into a short display name.
 */
package app.camera

/**
 * 存储信息
 */
data class StorageInfo(
    val storageId: Int,                  // 存储ID
    val storageType: String,             // 存储类型(Fixed/Removable)
    val filesystemType: String,          // 文件系统类型
    val accessCapability: String,        // 访问能力
    val maxCapacity: Long,               // 最大容量(字节)
    val freeSpaceBytes: Long,            // 剩余空间(字节)
    val description: String              // 描述(通常是SD/CF/Memory)
) {
    /**
     * 获取可读的存储卡名称
     */
    fun getDisplayName(): String {
        // Checks run in order and the first match wins, so CFexpress is tested before CF, which it
        // contains. A description naming both SD and CF reads as SD.
        return when {
            description.contains("SD", ignoreCase = true) -> "SD卡"
            description.contains("CFexpress", ignoreCase = true) -> "CFexpress卡"
            description.contains("CF", ignoreCase = true) -> "CF卡"
            description.contains("XQD", ignoreCase = true) -> "XQD卡"
            description.contains("Memory", ignoreCase = true) -> "内存"
            // Only when no description keyword matches does a removable type give the generic card
            // name. Otherwise the id is shown in uppercase hex, so 65537 gives 10001.
            storageType.contains("Removable", ignoreCase = true) -> "存储卡"
            else -> "存储设备${storageId.toString(16).uppercase()}"
        }
    }
}
