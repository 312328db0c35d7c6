package app.image2

import android.content.Context
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target

/** What CoroutineTasks.runPrintSetup loads: a Coil model and the loader that loads it. */
class ImageSource(val model: Any?, val imageLoader: ImageLoader)

/** The size (px) the picture is loaded at; without both sides it keeps its own size. */
class DisplayOptions(val width: Int? = null, val height: Int? = null)

object ImageLoading {
    /** Loads [model] through [imageLoader] into [target] and keeps the result in [state]. */
    suspend fun load(
        context: Context,
        imageLoader: ImageLoader,
        options: DisplayOptions,
        model: Any?,
        target: Target,
        state: MutableState<Any?>,
    ) {
        val request = ImageRequest.Builder(context).data(model).target(target).apply {
            if (options.width != null && options.height != null) size(options.width, options.height)
        }.build()
        state.value = imageLoader.execute(request)
    }
}
