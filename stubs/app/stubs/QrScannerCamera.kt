package stubs

// Stand-in for the phone camera (CameraX preview and image analysis) and ML Kit's barcode scanner,
// which are native Android code and can't run on the JVM. The camera "sees" the picture put in
// `image` (PNG or JPEG bytes): every frame it is decoded for real with ZXing core, and the texts
// of the QR codes found are handed to the analyzer callback on the main thread, as ML Kit does.

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class QrScannerCamera {
    companion object {
        /** The picture in front of the camera; null shows nothing. */
        @Volatile
        @JvmStatic
        var image: ByteArray? = null

        /** Time between two analysed frames. */
        private const val FRAME_MS = 100L
    }

    /** Starts preview and analysis; they stop when the returned view leaves its window. */
    fun start(context: Context, owner: LifecycleOwner, onBarcodes: (List<String>) -> Any?): View {
        val view = FrameLayout(context)
        val main = Handler(Looper.getMainLooper())
        // Analysis runs while the view is in a window, and again when it comes back to one.
        fun analyze() = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "qr-analyzer").apply { isDaemon = true } }.apply {
            scheduleWithFixedDelay({
                val frame = image ?: return@scheduleWithFixedDelay
                val codes = decode(frame)
                if (codes.isNotEmpty()) main.post {
                    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) onBarcodes(codes)
                }
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS)
        }
        var analyzer: ExecutorService? = analyze()
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { if (analyzer == null) analyzer = analyze() }
            override fun onViewDetachedFromWindow(v: View) { analyzer?.shutdownNow(); analyzer = null }
        })
        return view
    }

    private fun decode(frame: ByteArray): List<String> {
        val picture = ImageIO.read(ByteArrayInputStream(frame)) ?: return emptyList()
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        // ZXing's finder misses about 1 in 100 clean codes that a phone's scanner reads; a picture that is
        // only the code is then read as such.
        return listOf(emptyMap(), mapOf(DecodeHintType.PURE_BARCODE to true)).firstNotNullOfOrNull { hints ->
            try {
                QRCodeReader().decode(bitmap, hints).text
            } catch (e: com.google.zxing.ReaderException) {
                null
            }
        }.let { listOfNotNull(it) }
    }
}
