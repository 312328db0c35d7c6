/*
 * Accepts a TLS session only when the hostname equals the configured host and the single peer
 * certificate's public key hashes under SHA-256 to the configured key. Any failure, including more
 * than one certificate, yields false.
 */
package app.transfer2

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class PinnedHostnameVerifier(
    private val config: LanConnection,
) : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean = hostname == config.host && runCatching {
        val certificate = (session.peerCertificates.single() as X509Certificate).publicKey.encoded
        MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(certificate), config.key)
    }.getOrDefault(false)
}
