// Stand-in for zoomimage's subsampling ImageSource (com.github.panpf.zoomimage, which no registry serves; the
// decompiled code names it app.subsampling.ImageSource): a source of image bytes with a cache key. Only the
// members the callers use (the region decoder opens it, the tile logs print its key).
package com.github.panpf.zoomimage.subsampling

import okio.Source

interface ImageSource {
    fun key(): String

    fun open(): Source
}
