package com.example.paimalink

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import app.camera.DisconnectReason
import core.CoroutineUtils
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import stubs.ShadowPtpUsbDeviceConnection

/** What the transfer-screen tests with the stand-in camera share: a fresh start, a real JPEG, waiting for the screen. */
object CameraScreens {
    /**
     * Compose's main dispatcher is one per JVM: an earlier test whose queued dispatch Robolectric dropped leaves it
     * flagged as scheduled (and on that test's Choreographer), so no effect or recomposition would run here.
     */
    fun start() {
        val dispatcher = AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("choreographer").set(dispatcher, Choreographer.getInstance())
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        stubs.CloudServer.shared()
    }

    /** The process-wide camera service ends its session and is dropped, so the next test's app builds its own. */
    fun finish() {
        runBlocking { withTimeoutOrNull(5_000) { CoroutineUtils.getCameraService().disconnect(DisconnectReason.USER_REQUEST)?.await() } }
        ShadowPtpUsbDeviceConnection.camera = null
        CoroutineUtils::class.java.getDeclaredField("cameraService").apply { isAccessible = true }.set(CoroutineUtils, null)
        ScreenReader.idle()
    }

    fun jpeg(seed: Int): ByteArray {
        val image = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.setRGB(seed, seed, 0xFF0000)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Lets the main looper and the camera's IO threads run until the screen shows [text]. */
    fun awaitShown(text: String, seconds: Int = 10): List<String> {
        repeat(seconds * 2) {
            ScreenReader.idle(Duration.ofMillis(500))
            if (ScreenReader.texts().any { it.contains(text) }) return ScreenReader.texts()
            Thread.sleep(200)
        }
        throw AssertionError("\"$text\" never shown; shown: ${ScreenReader.texts()}")
    }
}
