package app.render

import android.graphics.Bitmap
import app.booth.BoothTemplate

/** Composes the booth's picture: the template's background with each slot's photo in its frame. */
fun interface TemplateComposer {
    fun composeTemplate(backgroundBitmap: Bitmap, template: BoothTemplate, photos: Map<Int, Bitmap>): Bitmap
}
