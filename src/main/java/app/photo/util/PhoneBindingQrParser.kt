/*
 * Validates a phone-binding QR string and extracts its session id and secret. The scheme, host and
 * /v2 path must match, and a fragment or user info is rejected. Each failed check throws
 * IllegalArgumentException with a message; a malformed URI throws from the URI constructor.
 */
package app.photo.util

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object PhoneBindingQrParser {
    private val sessionIdPattern = Regex("^[A-Za-z0-9_-]{16,128}$")
    private val secretPattern = Regex("^[A-Za-z0-9_-]{32,256}$")

    fun parse(value: String): PhoneBindingQrPayload {
        val uri = URI(value.trim())
        require(uri.scheme == "paimalink") { "二维码协议不正确" }
        require(uri.host == "phone-binding") { "二维码目标不正确" }
        require(uri.path == "/v2") { "二维码版本不受支持" }
        require(uri.fragment == null) { "二维码格式不正确" }
        require(uri.userInfo == null) { "二维码格式不正确" }

        val queryParams = (uri.rawQuery ?: "")
            .split("&")
            .filter { it.isNotBlank() }
            .map { entry ->
                val separator = entry.indexOf('=')
                // A separator at 0 or -1 means the key is empty or there is no '=', so the entry
                // is rejected.
                require(separator > 0) { "二维码参数不正确" }
                // The '+' is replaced by %2B first, so URLDecoder keeps a literal plus instead of
                // turning it into a space.
                val key = URLDecoder.decode(entry.substring(0, separator).replace("+", "%2B"), StandardCharsets.UTF_8.name())
                val value = URLDecoder.decode(entry.substring(separator + 1).replace("+", "%2B"), StandardCharsets.UTF_8.name())
                key to value
            }
        // Set equality alone would allow repeated keys. For example,
        // session_id=a&session_id=b&secret=c has the right set but size 3, so it is rejected.
        require(queryParams.map { it.first }.toSet() == setOf("session_id", "secret") && queryParams.size == 2) {
            "二维码参数不正确"
        }

        val sessionId = queryParams.single { it.first == "session_id" }.second
        val secret = queryParams.single { it.first == "secret" }.second
        // The pattern is checked on the decoded value: 16–128 letters, digits, '_' or '-'.
        require(sessionIdPattern.matches(sessionId)) { "二维码会话无效" }
        require(secretPattern.matches(secret)) { "二维码凭据无效" }

        return PhoneBindingQrPayload(sessionId = sessionId, secret = secret)
    }
}
