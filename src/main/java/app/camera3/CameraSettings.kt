package app.camera3

/** Settings UsbCameraManager.applySettings sends to the camera (SuspendLambdaTask kind 6). */
interface CameraSettings
