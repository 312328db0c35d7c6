package canon

/**
 * Canon 图像格式编码族：按产品 ID 识别出的已知机型，其余为 DEFAULT。
 */
enum class CanonModel {
    DEFAULT,
    CODEC_A,
    R5M2,
}
