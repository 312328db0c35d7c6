package camera

typealias CameraService = app.camera.UsbCameraSession
