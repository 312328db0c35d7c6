package app.transfer2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.LanPcV2Server
import stubs.V2TestHost

/** Pairing with a PC over the secure (v2) protocol refuses a PC that is not the one its QR code and the shipped root vouch for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransferV2PairingTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private var pc: LanPcV2Server? = null

    @After
    fun down() {
        pc?.stop()
        V2TestHost.down()
    }

    private fun startPc(rootKey: java.security.PrivateKey = stubs.V2Root.privateKey): LanPcV2Server {
        AndroidKeyStoreStandIn.install()
        val address = V2TestHost.up(18889)
        return LanPcV2Server(address, listen = V2TestHost.PHONE, rootKey = rootKey).start().also { pc = it }
    }

    /** What pairing with [qr] ends in: the paired host, or the failure it reports. */
    private fun pair(qr: String): String = try {
        runBlocking { TransferV2Client.pair(app, qr) {} }
    } catch (e: FailureException) {
        e.failure.name
    }

    @Test
    fun aPcWhoseCertificateIsNotThePinnedOneIsRefused() {
        val pc = startPc()
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        val wrongPin = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(otherKey))
        assertEquals("IDENTITY", pair(pc.qrCode(pin = wrongPin)))
        assertFalse(TransferV2Client.isPaired(app, pc.host))
        assertEquals(pc.host, pair(pc.qrCode())) // the same PC with its own pin pairs
    }

    @Test
    fun aPcWhoseKeysTheShippedRootDidNotSignIsRefused() {
        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        val pc = startPc(rootKey = stranger)
        assertEquals("IDENTITY", pair(pc.qrCode()))
        assertFalse(TransferV2Client.isPaired(app, pc.host))
    }
}
