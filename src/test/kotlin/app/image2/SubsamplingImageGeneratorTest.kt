package app.image2

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import coil.ImageLoader
import coil.decode.DataSource
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.github.panpf.zoomimage.subsampling.SubsamplingImageGenerateResult
import java.io.File
import kotlinx.coroutines.runBlocking
import okio.buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubsamplingImageGeneratorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun generate(data: Any) = runBlocking {
        val loader = ImageLoader(context)
        val request = ImageRequest.Builder(context).data(data).build()
        SubsamplingImageGenerator().generateImage(
            context, loader, SuccessResult(ColorDrawable(), request, DataSource.DISK), ColorPainter(Color.Black)
        )
    }

    @Test
    fun loadedFileIsSubsampledFromTheSameFile() {
        val file = File(context.cacheDir, "large.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val result = generate(file) as SubsamplingImageGenerateResult.Success
        val bytes = result.subsamplingImage.imageSource.open().buffer().use { it.readByteArray() }
        assertArrayEquals(file.readBytes(), bytes)
    }

    @Test
    fun dataThatCannotBeReadAgainIsUnsupported() {
        assertEquals(SubsamplingImageGenerateResult.Error("Unsupported data"), generate(42))
    }
}
