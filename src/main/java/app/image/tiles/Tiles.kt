package app.image.tiles

import android.graphics.Rect
import app.image.decoder.RegionDecoderFactory
import app.regiondecoder.AndroidRegionDecoder

private const val TILE_SIZE = 512

/** The image cut into TILE_SIZE squares (edge tiles smaller), row by row. */
val AndroidRegionDecoder.tiles: List<Rect>
    get() {
        initDecoder()
        val decoder = regionDecoder ?: return emptyList()
        val tiles = ArrayList<Rect>()
        for (top in 0 until decoder.height step TILE_SIZE) {
            for (left in 0 until decoder.width step TILE_SIZE) {
                tiles.add(Rect(left, top, minOf(left + TILE_SIZE, decoder.width), minOf(top + TILE_SIZE, decoder.height)))
            }
        }
        return tiles
    }

/** Decodes every tile once through [factory]; returns how many came back. */
fun preloadTiles(tiles: List<Rect>, factory: RegionDecoderFactory, requestId: Long): Int =
    tiles.count { factory.decode(it, requestId) != null }
