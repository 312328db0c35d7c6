/*
 * Decodes regions of a large image by wrapping Android's BitmapRegionDecoder around an
 * ImageSource. initDecoder opens the source through okio, wraps it in an 8192-byte
 * BufferedInputStream and builds the platform decoder, then keeps both in fields until close
 * recycles the decoder and closes the stream. Two lazy values are built on first use from helper
 * objects that are given this instance. Equality and hashing use only the image and the source.
 */
package app.regiondecoder

import android.graphics.BitmapRegionDecoder
import android.os.Build

import app.privario.zoom.PageLoadCallback
import app.camera.DispatchLambda
import com.github.panpf.zoomimage.subsampling.DecoderOptions
import com.github.panpf.zoomimage.subsampling.ImageSource
import com.github.panpf.zoomimage.subsampling.SubsamplingImage
import okio.BufferedSource
import okio.buffer

import java.io.BufferedInputStream

class AndroidRegionDecoder(
    val subsamplingImage: SubsamplingImage,
    val imageSource: ImageSource,
    decoderOptions: DecoderOptions?,
) : AutoCloseable {
    var stream: BufferedInputStream? = null
    /**
     * Both lazies use LazyThreadSafetyMode.NONE, so each is computed on first access without
     * locking, and concurrent first reads could compute it twice.
     */
    val imageSizeLazy = lazy(LazyThreadSafetyMode.NONE, PageLoadCallback(this, 20))
    var regionDecoder: BitmapRegionDecoder? = null
    val decoderLazy = lazy(LazyThreadSafetyMode.NONE, DispatchLambda(24, decoderOptions, this))

    fun initDecoder() {
        // Opens a new stream and decoder whenever either field is still null; once both are set,
        // the call does nothing.
        if (this.stream == null || this.regionDecoder == null) {
            val originStream: BufferedSource = imageSource.open().buffer()
            val bufferedStream = BufferedInputStream(originStream.inputStream(), 8192)
            this.stream = bufferedStream
            try {
                // API 31 and later use the overload without the isShareable flag, which is
                // deprecated there, while older levels pass false.
                val decoder = if (Build.VERSION.SDK_INT >= 31) {
                    BitmapRegionDecoder.newInstance(bufferedStream)!!
                } else {
                    BitmapRegionDecoder.newInstance(bufferedStream, false)!!
                }
                this.regionDecoder = decoder
            } catch (error: Throwable) {
                // Close quietly, but let runtime exceptions through.
                try {
                    bufferedStream.close()
                } catch (closeError: RuntimeException) {
                    throw closeError
                } catch (closeError: Exception) {
                }
                throw error
            }
        }
    }

    override fun close() {
        // Recycles the native decoder first, then closes the stream, swallowing checked close
        // errors as the failure path above does.
        this.regionDecoder?.recycle()
        try {
            this.stream?.close()
        } catch (closeError: RuntimeException) {
            throw closeError
        } catch (closeError: Exception) {
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        other as AndroidRegionDecoder
        if (subsamplingImage != other.subsamplingImage) {
            return false
        }
        if (imageSource != other.imageSource) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return subsamplingImage.hashCode() * 31 + imageSource.hashCode()
    }

    override fun toString(): String {
        return "AndroidRegionDecoder(subsamplingImage=$subsamplingImage, imageSource=$imageSource)"
    }
}
