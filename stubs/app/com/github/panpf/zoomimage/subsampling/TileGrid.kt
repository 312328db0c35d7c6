// Stand-in for zoomimage's tile grid (com.github.panpf.zoomimage, which no registry serves; the decompiled code
// names it x3.k): the tiles cut for one sample size, printed by the TileManager init log.
package com.github.panpf.zoomimage.subsampling

data class TileGrid(val sampleSize: Int, val tiles: List<TileSpec>)
