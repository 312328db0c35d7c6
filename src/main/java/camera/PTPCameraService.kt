package camera

typealias PTPCameraService = app.camera.UsbCameraSession
