// Stand-in for zoomimage's TileDecoder (com.github.panpf.zoomimage, which no registry serves; the decompiled code
// names it y3.n_2): the tile decoder of one subsampling image, holding the region decoder it reads tiles through;
// closing it closes that decoder.
package com.github.panpf.zoomimage.subsampling

class TileDecoder(val subsamplingImage: SubsamplingImage, val regionDecoder: AutoCloseable) : AutoCloseable {
    override fun close() = regionDecoder.close()
}
