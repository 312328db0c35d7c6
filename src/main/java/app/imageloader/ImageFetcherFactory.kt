package app.imageloader

import app.camera.UsbCameraSession
import app.network.ServiceProvider
import app.transfer3.PhotoCacheManager
import coil.ImageLoader
import coil.fetch.Fetcher
import coil.request.Options

/**
 * Creates a [PhotoCacheFetcher] for [PhotoRef] data.
 */
class ImageFetcherFactory(
    val memoryPolicy: ServiceProvider,
    val diskPolicy: DependencyProvider
) : Fetcher.Factory<PhotoRef> {

    override fun create(
        data: PhotoRef,
        options: Options,
        imageLoader: ImageLoader
    ): Fetcher {
        // Bound to PhotoRef in ImageLoaderProvider, so coil routes only PhotoRef data here.
        val photoRef = data
        return PhotoCacheFetcher(photoRef, options, { memoryPolicy() as PhotoCacheManager? }, { diskPolicy() as UsbCameraSession? })
    }
}
