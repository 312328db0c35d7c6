/*
 * Applies a stored Float according to kind: kind 0 writes it as a graphics layer's alpha and
 * returns Unit, and any other kind returns the upload prefs copied with it as the compression
 * level.
 */
package com.example.paimalink.ui.screen

import androidx.compose.ui.graphics.GraphicsLayerScope
import app.camera3.CloudUploadPrefs

@Suppress("unused")
class GraphicsLayerLambda(
    val value: Float,
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val p = p1 as GraphicsLayerScope
                p.alpha = value
                return Unit
            }
            else -> {
                val p = p1 as CloudUploadPrefs
                // toInt truncates toward zero, so 6.9 becomes compression level 6.
                return p.copy(
                    compressionLevel = value.toInt()
                )
            }
        }
    }
}
