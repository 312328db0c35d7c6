@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.example.paimalink.ftp

import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Before
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.paimalink.ScreenReader
import com.example.paimalink.TransferActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.net.SocketException
import java.time.Duration
import javax.imageio.ImageIO
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.CloudServer
import stubs.LanPcServer

/** The FTP server from the transfer screen: a camera pushes photos to the phone over Wi-Fi (commons-net is the camera). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpTransferScreenTest {
    private var recomposers: WindowRecomposerFactory? = null

    // Each screen here recomposes on this test's Choreographer and main looper.
    @Before
    fun freshFrameClock() { recomposers = ScreenReader.freshRecomposers() }

    @After
    fun restoreFrameClock() = ScreenReader.restoreRecomposers(recomposers)

    private val app: Context = ApplicationProvider.getApplicationContext()
    private var screen: org.robolectric.android.controller.ActivityController<TransferActivity>? = null

    private fun settle(ms: Long = 300) = ScreenReader.idle(Duration.ofMillis(ms))

    private fun click(text: String) { ScreenReader.click(text); settle() }

    private fun store(ftp: FTPClient, name: String, bytes: ByteArray) = assertTrue(ftp.storeFile(name, ByteArrayInputStream(bytes)))

    @Test
    fun cameraPushesAJpeg_itShowsInTheGridAndReachesThePc_stopClosesThePort() {
        CloudServer.shared()
        val pc = LanPcServer().start()
        try {
            app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("auto_transfer_enabled", true).commit()
            val intent = Intent(app, TransferActivity::class.java).putExtra("SERVER_IP", "127.0.0.1")
            screen = Robolectric.buildActivity(TransferActivity::class.java, intent).setup()
            settle(1000)
            click("FTP 上传管理")
            click("确定")
            ScreenReader.waitFor("the status dialog") { "运行中" in ScreenReader.texts() }
            val shown = ScreenReader.texts()
            assertTrue(shown.toString(), "16888" in shown && shown.count { it == "pmp" } == 2)

            val refused = FTPClient().apply { connect("127.0.0.1", 16888) }
            assertFalse(refused.login("pmp", "wrong"))
            refused.disconnect()

            val jpeg = ByteArrayOutputStream().also {
                ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
            }.toByteArray()
            val ftp = FTPClient().apply { connect("127.0.0.1", 16888) }
            assertTrue(ftp.login("pmp", "pmp"))
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            ftp.enterLocalPassiveMode()
            val names = listOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg")
            names.forEach { store(ftp, it.uppercase(), jpeg) }
            store(ftp, "notes.txt", "hello".toByteArray())
            ftp.logout(); ftp.disconnect()

            // Each photo is a cell of its own, its thumbnail made from its cached original (the image then carries its name).
            ScreenReader.waitFor("the photos in the grid and at the PC") { ScreenReader.texts().containsAll(names) && pc.photos.size == 3 }
            ScreenReader.waitFor("their thumbnails") { ScreenReader.nodes().flatMap { it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty() }.containsAll(names) }
            assertTrue(ScreenReader.texts().toString(), ScreenReader.texts().any { it.endsWith("(3张)") })
            assertEquals(names.map { it.substringBefore('.') }, pc.photos.map { it.fileName.take(8) }.sorted())
            settle(1000)
            assertTrue("the text file is not shown", ScreenReader.texts().none { it.startsWith("notes") })
            assertTrue(File(app.filesDir, "ftp_upload/notes.txt").exists())

            click("停止")
            val until = System.currentTimeMillis() + 5000
            var closed = false
            while (!closed && System.currentTimeMillis() < until) {
                try {
                    Socket("127.0.0.1", 16888).close(); Thread.sleep(50)
                } catch (e: ConnectException) {
                    closed = true
                } catch (e: SocketException) {
                    // the closing listener reset a connection still in its backlog: try again
                }
            }
            assertTrue("port 16888 closed after stop", closed)
            screen!!.pause().stop().destroy()
            ScreenReader.idle() // its recomposer finishes its cancellation on the main looper
        } finally {
            pc.stop()
        }
    }
}
