/*
 * Wraps a possibly missing bitmap as a FrameState.
 */
package app.camera4

import android.graphics.Bitmap

data class Frame(val bitmap: Bitmap?) : FrameState
