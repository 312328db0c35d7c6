package com.example.paimalink.ui.screen

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.QrScannerCamera

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class QRScannerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val scanned = mutableListOf<String>()
    private val binding = mutableListOf<String>()

    private fun qrImage(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun scan(code: String, mode: UploadTransport) {
        QrScannerCamera.image = qrImage(code)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            QRScannerScreen(onQRCodeScanned = { scanned += it }, onError = { binding += it }, onNavigateBack = {}, scanResult = mode)
        }
    }

    @After fun clearCamera() { QrScannerCamera.image = null }

    @Test
    fun pcCodeReachesTheScanCallbackOnce() {
        scan("192.168.1.20", UploadTransport.PC_TRANSFER)
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); scanned.isNotEmpty() }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("192.168.1.20"), scanned)
    }

    @Test
    fun nonPcCodeIsRefused() {
        scan("https://example.org/not-a-pc", UploadTransport.PC_TRANSFER)
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(androidx.compose.ui.test.hasText("不是电脑端的传输二维码")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(scanned.isEmpty() && binding.isEmpty())
    }

    @Test
    fun bindingCodeGoesToTheBindingPathInBindingMode() {
        val code = "paimalink://phone-binding/v2?session_id=abcdefghijklmnop&secret=" + "s".repeat(40)
        scan(code, UploadTransport.CLOUD_BINDING)
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); binding.isNotEmpty() }
        assertEquals(listOf(code), binding)
        assertTrue(scanned.isEmpty())
    }
}
