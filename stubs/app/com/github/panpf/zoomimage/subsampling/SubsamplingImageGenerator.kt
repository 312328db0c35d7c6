// Stand-in for zoomimage's subsampling-image generator (com.github.panpf.zoomimage, which no registry serves; the
// decompiled code names it q3.a_2 with results x3.n_2 / x3.m_2): after Coil has loaded an image, it says which
// image the zoom view subsamples (the same source, read again by region), or why it can't.
package com.github.panpf.zoomimage.subsampling

import android.content.Context
import androidx.compose.ui.graphics.painter.Painter
import coil.ImageLoader
import coil.request.SuccessResult

interface SubsamplingImageGenerator {
    suspend fun generateImage(context: Context, imageLoader: ImageLoader, result: SuccessResult, painter: Painter): SubsamplingImageGenerateResult
}

sealed class SubsamplingImageGenerateResult {
    data class Success(val subsamplingImage: SubsamplingImage) : SubsamplingImageGenerateResult()

    data class Error(val message: String) : SubsamplingImageGenerateResult()
}
