package app.camera3

import app.camera.UsbCameraSession
import app.transfer3.PhotoCacheManager

/** The transfer screen's pairing of the camera service with the photo cache its downloads land in. */
class CameraPhotoCache(val camera: UsbCameraSession, val cache: PhotoCacheManager)
