// Stand-in for zoomimage's tile (com.github.panpf.zoomimage, which no registry serves; the decompiled code names
// it app.subsampling.TileSpec): one region of the image decoded at a sample size. The tile logs print it.
package com.github.panpf.zoomimage.subsampling

import android.graphics.Rect

data class TileSpec(val srcRect: Rect, val sampleSize: Int)
