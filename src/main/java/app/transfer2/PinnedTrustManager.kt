/*
 * Accepts a server only if it presents exactly one certificate that is currently valid. Its EC
 * public key must have the expected encoded length and a SHA-256 hash equal to the owner's key,
 * and the certificate must verify under its own key. Client authentication is always refused, and
 * no issuers are advertised.
 */
package app.transfer2

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinnedTrustManager(private val owner: LanConnection) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // No CA chain is used; the single certificate is checked on its own.
        if (chain == null || chain.size != 1) throw CertificateException("CERTIFICATE_CHAIN_INVALID")

        val certificate = chain[0]
        certificate.checkValidity()

        val publicKey = certificate.publicKey.encoded
        if (
            publicKey.size != 91 ||
            certificate.publicKey.algorithm != "EC" ||
            !MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(publicKey), owner.key)
        ) {
            throw CertificateException("TLS_PIN_MISMATCH")
        }

        try {
            certificate.verify(certificate.publicKey)
        } catch (error: GeneralSecurityException) {
            throw CertificateException("CERTIFICATE_SIGNATURE_INVALID", error)
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("CLIENT_AUTH_UNSUPPORTED")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
