// Stand-in for CameraX's Preview use case (androidx.camera:camera-core): on the JVM there is no camera
// stream; a bound preview hands the front camera's image file to its surface provider (a PreviewView).
package androidx.camera.core

import java.io.File

class Preview private constructor() : UseCase {
    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(frame: File)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
