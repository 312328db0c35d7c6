package app.camera3

/** One item an UploadCoordinator queues and processes. */
interface UploadItem
