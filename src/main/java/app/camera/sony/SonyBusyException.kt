package app.camera.sony

/**
 * The camera answered busy; the load may be tried again after a pause.
 */
class SonyBusyException(message: String) : Exception(message)
