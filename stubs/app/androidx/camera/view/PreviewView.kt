// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), the view a Preview use case draws
// the camera stream into. On the JVM the stream is the front camera's image file: once the preview is
// bound, the view shows that image.
package androidx.camera.view

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : ImageView(context) {
    val surfaceProvider = Preview.SurfaceProvider { frame -> setImageBitmap(frame.inputStream().use { BitmapFactory.decodeStream(it) }) }
}
