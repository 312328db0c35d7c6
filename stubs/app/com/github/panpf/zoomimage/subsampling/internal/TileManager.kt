// Stand-in for zoomimage's TileManager (com.github.panpf.zoomimage, which no registry serves; the decompiled code
// names it app.subsampling.internal.TileManager). Only what the callers use: the key of the image whose tiles it
// manages, printed in the tile logs.
package com.github.panpf.zoomimage.subsampling.internal

class TileManager(val imageKey: String)
