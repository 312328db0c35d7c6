package app.imageloader

import app.network.ServiceProvider

/**
 * Creates a [PhotoCacheFetcher] for [PhotoRef] data.
 */
class ImageFetcherFactory(
    val memoryPolicy: ServiceProvider,
    val diskPolicy: DependencyProvider
) : o1.f_2 {

    override fun a(
        data: Any,
        options: u1.m_2,
        imageLoader: j1.g_2
    ): o1.g_2 {
        // Bound to PhotoRef in ImageLoaderProvider; any other data type throws ClassCastException.
        val photoRef = data as PhotoRef
        return PhotoCacheFetcher(photoRef, options, memoryPolicy, diskPolicy)
    }
}
