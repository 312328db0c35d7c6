package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class BindingAccountManagerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val pc get() = BindingEndpoints.shared()

    // The cloud is set up before BindingManager builds its client.
    @Before fun keystore() {
        AndroidKeyStoreStandIn.install()
        pc.sessions.size
    }

    private fun awaitName(accounts: BindingAccountManager, expected: String?) {
        val until = System.currentTimeMillis() + 5000
        while (accounts.accountName.value != expected && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(expected, accounts.accountName.value)
    }

    @Test
    fun aBindingShowsItsAccountNameARestartKeepsItAndUnbindingClearsIt() {
        val bindings = BindingManager.getInstance(context)
        val accounts = ServiceLocator.getInstance(context)
        assertNull(accounts.accountName.value)

        runBlocking { bindings.confirmBinding(pc.newCode("carol")) }
        accounts.updateBindingState(bindings.accessValidStateView.value)
        awaitName(accounts, "carol")

        BindingAccountManager.instance = null
        assertEquals("carol", ServiceLocator.getInstance(context).accountName.value)

        runBlocking { bindings.unbind() }
        awaitName(ServiceLocator.getInstance(context), null)
        assertNull(context.getSharedPreferences("binding_data", 0).getString("account_name", null))
    }
}
