package com.example.paimalink.ftp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import app.transfer3.PhotoCacheManager
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.Socket
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shared.SharedAction

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FtpServerManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = FtpServerManager(context, PhotoCacheManager(context))

    @After
    fun tearDown() = manager.stopServer()

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private fun client(user: String, pass: String): Pair<FTPClient, Boolean> {
        val ftp = FTPClient()
        ftp.connect("127.0.0.1", FtpServerManager.FTP_PORT)
        return ftp to ftp.login(user, pass)
    }

    @Test
    fun cameraPushesJpeg_itIsCachedAndReported_aNonImageIsStoredOnly() {
        // the start dialog's confirm
        val showFtpInfo = mutableStateOf(false)
        SharedAction(manager, CoroutineScope(Dispatchers.IO), context, showFtpInfo, 5).invoke(true)
        val until = System.currentTimeMillis() + 5000
        while (!showFtpInfo.value && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(showFtpInfo.value)
        assertTrue(manager.ftpStatus.value is FtpStatus.Running)
        val (ftp, ok) = client("pmp", "pmp")
        assertTrue(ok)
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        ftp.enterLocalPassiveMode()
        assertTrue(ftp.storeFile("IMG_0001.JPG", ByteArrayInputStream(jpeg())))
        assertTrue(ftp.storeFile("notes.txt", ByteArrayInputStream("hello".toByteArray())))
        // a resumed upload: REST at an offset inside the stored file, then the bytes from there on
        ftp.setRestartOffset(2)
        assertTrue(ftp.storeFile("notes.txt", ByteArrayInputStream("llo".toByteArray())))
        ftp.logout(); ftp.disconnect()

        val upload = File(context.filesDir, "ftp_upload")
        assertTrue(File(upload, "IMG_0001.JPG").length() > 0)
        assertEquals("hello", File(upload, "notes.txt").readText())
        val received = manager.receivedPhotos.value
        assertEquals(1, received.size)
        assertTrue(received.single().contains("IMG_0001"))
        assertTrue(PhotoCacheManager(context).getCachedFile(received.single())!!.length() > 0)
    }

    @Test
    fun wrongPasswordIsRefused_stopClosesThePort() {
        assertTrue(runBlocking { manager.startServer() })
        val (ftp, ok) = client("pmp", "wrong")
        assertFalse(ok)
        ftp.disconnect()

        manager.stopServer()
        assertTrue(manager.ftpStatus.value is FtpStatus.Stopped)
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                Socket("127.0.0.1", FtpServerManager.FTP_PORT).close()
            } catch (e: ConnectException) {
                break
            } catch (e: java.net.SocketException) {
                // the closing listener reset a connection still in its backlog: try again
            }
            if (System.currentTimeMillis() > deadline) fail("port 16888 still open after stop")
            Thread.sleep(50)
        }
        assertFalse(manager.isRunning())
    }
}
