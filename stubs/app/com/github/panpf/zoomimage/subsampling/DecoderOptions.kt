// Stand-in for zoomimage's image info (com.github.panpf.zoomimage, which no registry serves; the decompiled code
// names it app.subsampling.DecoderOptions): the mime type and size a region decoder is given or reads itself.
package com.github.panpf.zoomimage.subsampling

import androidx.compose.ui.unit.IntSize

data class DecoderOptions(val mimeType: String, val size: IntSize)
