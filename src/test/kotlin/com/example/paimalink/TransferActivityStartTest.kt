package com.example.paimalink

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Assert.assertEquals
import androidx.lifecycle.ViewModelProvider
import transfer.TransferViewModel
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudServer

/** The transfer screen, opened as the main screen opens it for a PC: it sends to that PC, shows its state and no camera yet. */
@RunWith(RobolectricTestRunner::class)
class TransferActivityStartTest {
    @Test
    fun opensWithTheDestination() {
        CloudServer.shared()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, TransferActivity::class.java).putExtra("SERVER_IP", "127.0.0.1")
        val activity = Robolectric.buildActivity(TransferActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val shown = ScreenReader.texts()
        println("Transfer screen: " + shown.joinToString(" | "))
        assertEquals("127.0.0.1", ViewModelProvider(activity)[TransferViewModel::class.java].pcConnection?.serverAddress)
        assertTrue(shown.toString(), "未连接" in shown && "未连接相机" in shown)
        activity.finish()
    }
}
