// Stand-in for CameraX's Preview use case (androidx.camera:camera-core): on the JVM there is no camera
// stream, so the preview is a use case that can be bound and nothing more.
package androidx.camera.core

class Preview private constructor() : UseCase {
    class Builder {
        fun build(): Preview = Preview()
    }
}
