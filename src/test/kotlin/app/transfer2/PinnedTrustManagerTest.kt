package app.transfer2

import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The v2 TLS pin: the PC's certificate must be the one self-signed EC key the QR code pinned. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PinnedTrustManagerTest {
    // An EC P-256 certificate signed by its own key, and the same key's certificate signed by another key.
    private val selfSigned = cert(
        "MIIBcDCCARegAwIBAgIUINBKs0qIug6d9cpQXEfWSzV0KZ8wCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCcGMwIBcNMjYxMjE2MDQwOTQwWhgPMjEyNjExMjIwNDA5NDBa" +
            "MA0xCzAJBgNVBAMMAnBjMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjPCN2itMWfiuLvJa+suToZXG7b5VFXkTikO/OrDq7FlxRAmciRbgZMtNIRyEFkC/iiIM9Y4M" +
            "RbMo6MEgWoewdaNTMFEwHQYDVR0OBBYEFB3kGQHwXfKMF3H5dNSwCZMjlR/nMB8GA1UdIwQYMBaAFB3kGQHwXfKMF3H5dNSwCZMjlR/nMA8GA1UdEwEB/wQFMAMBAf8w" +
            "CgYIKoZIzj0EAwIDRwAwRAIgRJ4C+7xVDux389z806t4lQLj9Sp78NnP6Has/4fl8msCIFNB+A7pqYWUnq/LHGUidEq9gvS4gqymgmkinexoPQCU"
    )
    private val signedByAnother = cert(
        "MIIBAzCBqgIBBzAKBggqhkjOPQQDAjANMQswCQYDVQQDDAJjYTAgFw0yNjEyMTYwNDA5NDRaGA8yMTI2MTEyMjA0MDk0NFowDTELMAkGA1UEAwwCcGMwWTATBgcqhkjO" +
            "PQIBBggqhkjOPQMBBwNCAASM8I3aK0xZ+K4u8lr6y5OhlcbtvlUVeROKQ786sOrsWXFECZyJFuBky00hHIQWQL+KIgz1jgxFsyjowSBah7B1MAoGCCqGSM49BAMCA0gA" +
            "MEUCIBig2lfJEiVTRQKIPVtmAFBD3/LAkP+u5+YNpwvAEvrkAiEA2E+aEzRzTO1FNXTifSdQXcVkgMXClVvt9Mi4bnkFYgg="
    )

    private fun cert(b64: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(Base64.getDecoder().decode(b64).inputStream()) as X509Certificate

    private fun pin(key: ByteArray) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key))

    /** What checking [chain] against a connection pinned to [pinned] says. */
    private fun check(pinned: ByteArray, vararg chain: X509Certificate): String = try {
        // The connection is only built, never opened: the host just has to be a LAN address.
        val connection = LanConnection(ApplicationProvider.getApplicationContext(), "192.168.1.20", pin(pinned))
        PinnedTrustManager(connection).checkServerTrusted(arrayOf(*chain), "ECDHE_ECDSA")
        "trusted"
    } catch (e: CertificateException) {
        e.message!!
    }

    @Test
    fun thePinnedSelfSignedKeyIsTrusted_aWrongPinAnotherSignerOrAChainAreRefused() {
        val ownKey = selfSigned.publicKey.encoded
        assertEquals("trusted", check(ownKey, selfSigned))
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        assertEquals("TLS_PIN_MISMATCH", check(otherKey, selfSigned))
        assertEquals("CERTIFICATE_SIGNATURE_INVALID", check(ownKey, signedByAnother))
        assertEquals("CERTIFICATE_CHAIN_INVALID", check(ownKey, selfSigned, signedByAnother))
    }
}
