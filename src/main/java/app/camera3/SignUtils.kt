package app.camera3

import java.security.MessageDigest

/**
 * 更新检查接口的签名：sign 为各参数按顺序以 '&' 连接后的 MD5（小写十六进制），
 * token 为 appId 与当前秒级时间戳的 MD5，附带该时间戳。
 */
object SignUtils {
    fun generateSign(
        productId: String,
        platform: String,
        appId: String,
        packageName: String,
        channel: String,
        signToken: String
    ): String = md5(listOf(productId, platform, appId, packageName, channel, signToken).joinToString("&"))

    fun generateToken(appId: String): String {
        val timestamp = System.currentTimeMillis() / 1000
        return "${md5("$appId&$timestamp")}.$timestamp"
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
