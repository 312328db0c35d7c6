package canon

/**
 * 配置项的依据来源；目前各配置均来自静态恢复的资料。
 */
enum class EvidenceTier {
    STATIC_RECOVERED,
}
