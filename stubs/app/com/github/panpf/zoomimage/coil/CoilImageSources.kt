// Stand-in for zoomimage-coil's dataToImageSource (com.github.panpf.zoomimage, which no registry serves; the
// decompiled code names it x5.p): the image source a Coil request loaded from, when its data can be read again -
// a file, a path or file/content uri, or bytes held in memory; null for anything else.
package com.github.panpf.zoomimage.coil

import android.content.Context
import android.net.Uri
import coil.ImageLoader
import coil.request.ImageRequest
import com.github.panpf.zoomimage.subsampling.ImageSource
import java.io.File
import okio.Buffer
import okio.Source
import okio.source

fun dataToImageSource(context: Context, imageLoader: ImageLoader, request: ImageRequest): ImageSource? =
    when (val data = request.data) {
        is File -> fileSource(data)
        is ByteArray -> object : ImageSource {
            override fun key(): String = "bytes://${data.contentHashCode()}"
            override fun open(): Source = Buffer().write(data)
        }
        is Uri -> uriSource(context, data)
        is String -> if (data.startsWith("/")) fileSource(File(data)) else uriSource(context, Uri.parse(data))
        else -> null
    }

private fun fileSource(file: File): ImageSource = object : ImageSource {
    override fun key(): String = file.path
    override fun open(): Source = file.source()
}

private fun uriSource(context: Context, uri: Uri): ImageSource? = when (uri.scheme) {
    "file" -> uri.path?.let { fileSource(File(it)) }
    "content" -> object : ImageSource {
        override fun key(): String = uri.toString()
        override fun open(): Source = requireNotNull(context.contentResolver.openInputStream(uri)) { "Can't open $uri" }.source()
    }
    else -> null
}
