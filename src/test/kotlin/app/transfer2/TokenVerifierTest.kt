package app.transfer2

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.V2Root

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TokenVerifierTest {
    private val roots = ApplicationProvider.getApplicationContext<android.content.Context>().assets
        .open("transfer_v2_trusted_roots.json").use { TokenVerifier.parseJson(it.readBytes(), false) }
    private val now = System.currentTimeMillis() / 1000

    private fun bundle(): JsonObject = JsonObject().apply {
        addProperty("iss", "paima"); addProperty("aud", "paima-transfer-v2")
        addProperty("version", 3); addProperty("revocation_generation", 1)
        addProperty("iat", now - 10); addProperty("nbf", now - 10); addProperty("exp", now + 3600)
        add("keys", JsonObject().apply { addProperty("k1", V2Root.b64u(ByteArray(91))) })
    }

    private fun refused(block: () -> Unit): String =
        try { block(); "accepted" } catch (e: RuntimeException) { e.message ?: e.javaClass.simpleName }

    @Test
    fun keyBundleSignedByTheShippedRootVerifies() {
        val claims = TokenVerifier.verifyTransferKeyBundle(V2Root.jwt("paima-transfer-key-bundle-v2", bundle()), roots, now, 1)
        assertEquals(3L, TokenVerifier.getLongField(claims, "version"))
    }

    @Test
    fun badSignatureUnknownKeyAndWrongTypeAreRefused() {
        val token = V2Root.jwt("paima-transfer-key-bundle-v2", bundle())
        val sig = token.substringAfterLast('.')
        val flipped = token.dropLast(sig.length) + (if (sig[0] == 'A') 'B' else 'A') + sig.drop(1)
        assertEquals("SIGNATURE_INVALID", refused { TokenVerifier.verifyTransferKeyBundle(flipped, roots, now, 1) })

        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        val forged = V2Root.jwt("paima-transfer-key-bundle-v2", bundle(), key = stranger)
        assertEquals("SIGNATURE_INVALID", refused { TokenVerifier.verifyTransferKeyBundle(forged, roots, now, 1) })
        val unknownKid = V2Root.jwt("paima-transfer-key-bundle-v2", bundle(), kid = "other")
        assertEquals("TRUST_ROOT_UNKNOWN", refused { TokenVerifier.verifyTransferKeyBundle(unknownKid, roots, now, 1) })
        assertTrue(refused { TokenVerifier.verifyTransferKeyBundle(V2Root.jwt("paima-offline-receiver-v2", bundle()), roots, now, 1) } != "accepted")
        assertEquals("GRANT_EXPIRED", refused { TokenVerifier.verifyTransferKeyBundle(token, roots, now + 7200, 1) })
    }
}
