// Stand-in for zoomimage's TileManager (com.github.panpf.zoomimage, which no registry serves; the decompiled code
// names it app.subsampling.internal.TileManager, y3.t and app.tile.TileEntry). Only what the callers use: the key
// of the image whose tiles it manages and the sizes it cuts them by, printed in the tile logs.
package com.github.panpf.zoomimage.subsampling.internal

import androidx.compose.ui.unit.IntSize

class TileManager(
    val imageKey: String,
    val imageSize: IntSize,
    val contentSize: IntSize,
    val preferredTileSize: IntSize,
)
