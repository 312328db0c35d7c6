/*
 * Turns a successful Coil result into a zoomimage subsampling image by resolving the request's
 * data to an image source and wrapping it, or reports an error when the data cannot be resolved.
 * Instances hold no state, so equality and hashing depend on the class alone and any two instances
 * compare equal.
 */
package app.image2

import android.content.Context
import androidx.compose.ui.graphics.painter.Painter
import coil.ImageLoader
import coil.request.SuccessResult
import com.github.panpf.zoomimage.coil.dataToImageSource
import com.github.panpf.zoomimage.subsampling.SubsamplingImage
import com.github.panpf.zoomimage.subsampling.SubsamplingImageGenerateResult
import com.github.panpf.zoomimage.subsampling.SubsamplingImageGenerator as ImageGenerator

class SubsamplingImageGenerator : ImageGenerator {

    override suspend fun generateImage(
        context: Context,
        imageLoader: ImageLoader,
        result: SuccessResult,
        painter: Painter
    ): SubsamplingImageGenerateResult {
        // The source comes from result.request alone; the painter argument is never read.
        val decoder = dataToImageSource(context, imageLoader, result.request)
        // When dataToImageSource returns null, this yields an Error with a message rather than
        // throwing.
        return if (decoder == null) {
            SubsamplingImageGenerateResult.Error("Unsupported data")
        } else {
            SubsamplingImageGenerateResult.Success(SubsamplingImage(decoder))
        }
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes rather than using is, so a subclass instance never equals one of
        // this class.
        if (other == null || this::class.java != other::class.java) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the class object, so every instance shares one hash, which matches equals.
        return this::class.hashCode()
    }

    override fun toString(): String = "EngineCoilComposeSubsamplingImageGenerator"
}
