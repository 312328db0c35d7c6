package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.photo.util.DataSuccess
import app.photo.util.ParseError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class BindingManagerTest {
    // The run's one cloud: NetworkHolder builds its Retrofit client once per sandbox.
    private val pc get() = BindingEndpoints.shared()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun keystore() {
        AndroidKeyStoreStandIn.install()
        pc.sessions.size
    }

    private fun bound(manager: BindingManager): String {
        val result = runBlocking { manager.confirmBinding(pc.newCode("alice")) }
        assertTrue(result.toString(), result is DataSuccess<*>)
        return manager.credentialStateView.value!!.bindingId
    }

    @Test
    fun generatedCodeBindsAndARestartKeepsIt() {
        val manager = BindingManager(context)
        val bindingId = bound(manager)
        assertTrue(manager.accessValidStateView.value)
        assertEquals("alice", manager.credentialStateView.value!!.accountName)
        assertEquals(pc.bindings[bindingId]!!.accessToken, manager.getValidAccessToken())

        val restarted = BindingManager(context)
        assertFalse(restarted.accessValidStateView.value)
        runBlocking { restarted.refresh(context) }
        assertTrue(restarted.accessValidStateView.value)
        assertEquals(bindingId, restarted.credentialStateView.value!!.bindingId)
    }

    @Test
    fun unbindingClearsTheBindingHereAndOnTheServer() {
        val manager = BindingManager(context)
        val bindingId = bound(manager)
        val result = runBlocking { manager.unbind() }
        assertTrue(result.toString(), result is DataSuccess<*>)
        assertFalse(manager.accessValidStateView.value)
        assertNull(manager.credentialStateView.value)
        assertFalse(pc.bindings.containsKey(bindingId))
        assertTrue(context.getSharedPreferences("binding_data", 0).all.isEmpty())
    }

    @Test
    fun aRefusedClaimGivesItsMessageAndBindsNothing() {
        val manager = BindingManager(context)
        val forged = pc.newCode("bob").replaceAfter("secret=", "x".repeat(40))
        val result = runBlocking { manager.confirmBinding(forged) }
        assertTrue(result.toString(), result is ParseError)
        assertEquals("暂时无法开始绑定，请稍后重试", (result as ParseError).message)
        assertEquals(403, result.code)
        assertFalse(manager.accessValidStateView.value)
    }

    @Test
    fun anExpiredTokenIsRenewedAndARevokedBindingIsNotValid() {
        val manager = BindingManager(context)
        pc.tokenLifetime = 0
        val bindingId = bound(manager)
        pc.tokenLifetime = 3600
        val old = pc.bindings[bindingId]!!.accessToken
        val renewed = BindingManager(context).also { runBlocking { it.refresh(context) } }
        assertTrue(renewed.accessValidStateView.value)
        assertTrue(renewed.getValidAccessToken() != old)

        pc.revoke(bindingId)
        val revoked = BindingManager(context)
        context.getSharedPreferences("binding_data", 0).edit().putLong("phone_v2_access_expires_at", 0L).commit()
        runBlocking { revoked.refresh(context) }
        assertFalse(revoked.accessValidStateView.value)
    }
}
