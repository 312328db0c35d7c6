package app.photo.util

/**
 * 应用签名诊断结果（PhotoUtils.getSignatureStatus）：DEBUG 为调试构建（不校验），MATCH/MISMATCH 为签名证书
 * 与 trusted_release_signers_sha256 比对的结果，UNAVAILABLE 为无法读取签名或期望值无效。
 */
enum class SignatureStatus {
    DEBUG,
    MATCH,
    MISMATCH,
    UNAVAILABLE
}
