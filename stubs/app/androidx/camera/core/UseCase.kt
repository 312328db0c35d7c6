// Stand-in for CameraX's UseCase (androidx.camera:camera-core): what the stand-in provider binds.
package androidx.camera.core

interface UseCase
