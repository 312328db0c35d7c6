package app.ui.transfer

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.network.NetworkHolder
import com.example.paimalink.api.ReprintApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LanPcServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReprintPanelTest {
    @Test
    fun photoNumberWithCopyCountIsQueuedForReprintOnThePc() {
        val pc = LanPcServer().start()
        val scope = CoroutineScope(Dispatchers.Main)
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val api = NetworkHolder.createRetrofit("127.0.0.1").create(ReprintApiService::class.java)
            val name = mutableStateOf("IMG_000302")
            val busy = mutableStateOf(false)
            // What the reprint tab's button runs
            requestReprint("127.0.0.1", context, scope, api, name, busy)
            val until = System.currentTimeMillis() + 10_000
            while ((pc.reprints.isEmpty() || busy.value) && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(LanPcServer.Reprint("IMG_0003", 2), pc.reprints.single())
            assertEquals("", name.value) // a confirmed reprint clears the input
        } finally {
            scope.cancel()
            pc.stop()
        }
    }
}
