package app.camera

typealias PTPCameraService = UsbCameraSession
