package connection

typealias CameraConnectionManager = app.camera.UsbCameraSession
