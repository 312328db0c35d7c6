/*
 * Masks credentials in text, such as log lines, by applying five regex replacements in a fixed
 * order and returning the result.
 */
package app.photo.util

object SecretRedactor {
    private val bindingLinkPattern =
        Regex("""(?i)paimalink://phone-binding/[^\s\"<>]+""")
    private val authHeaderPattern =
        Regex("""(?im)((?:phone-access-token|phone-proof(?:-nonce)?|authorization|cookie|set-cookie|computer-lease-token|access-token)\s*:)\s*[^\r\n]+""")
    private val tokenPattern =
        Regex("(?i)([\\\"']?(?:access[_-]?token|refresh[_-]?token|qr[_-]?secret|device[_-]?proof|attestation[_-]?proof|challenge|secret|encrypted[_-]?access[_-]?key)[\\\"']?\\s*[:=]\\s*)(?:[\\\"][^\\\"]*[\\\"]|['][^']*[']|[^\\s,}&]+)")
    private val certificateChainPattern =
        Regex("""(?i)([\"']?certificate[_-]?chain[\"']?\s*[:=]\s*)\[[^\]]*\]""")
    private val jwtPattern =
        Regex("""eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""")

    /**
     * Header lines are replaced before the key/value pass, so "authorization: Bearer eyJ..."
     * becomes "authorization: [redacted]" as a whole line. Key/value values stop at whitespace,
     * comma, brace or ampersand, so "access_token=abc&x=1" becomes access_token="[redacted]"&x=1.
     * JWT-shaped strings that are left over are masked last.
     */
    fun redact(value: String): String =
        value
            .replace(bindingLinkPattern, "[binding QR redacted]")
            .replace(authHeaderPattern) { match -> "${match.groupValues[1]} [redacted]" }
            .replace(certificateChainPattern) { match -> "${match.groupValues[1]}\"[redacted]\"" }
            .replace(tokenPattern) { match -> "${match.groupValues[1]}\"[redacted]\"" }
            .replace(jwtPattern, "[token redacted]")
}
