/*
 * Builds an AndroidRegionDecoder for a subsampling image, preloads its tiles through the factory
 * for the given request id, and returns the decoder or any thrown error inside a Result.
 */
package app.camera

import app.regiondecoder.AndroidRegionDecoder
import com.github.panpf.zoomimage.subsampling.SubsamplingImage
import app.image.decoder.RegionDecoderFactory
import app.image.tiles.preloadTiles
import app.image.tiles.tiles
import kotlinx.coroutines.CoroutineScope

class RegionDecodeSuspend(
    val subsamplingImage: SubsamplingImage,
    val factory: RegionDecoderFactory,
    val requestId: Long
)

// 加载图像源并创建区域解码器；任何失败都包装进 Result
suspend operator fun RegionDecodeSuspend.invoke(scope: CoroutineScope): Result<AndroidRegionDecoder> = runCatching {
        val imageSource = this.subsamplingImage.imageSource
        AndroidRegionDecoder(this.subsamplingImage, imageSource, null).also { decoder ->
            try {
                preloadTiles(decoder.tiles, this.factory, this.requestId)
            } catch (e: Throwable) {
                // The decoder is closed before rethrowing because runCatching then returns only
                // the failure, and nothing else holds the decoder to close it.
                decoder.close()
                throw e
            }
        }
    }
