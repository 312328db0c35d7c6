package app.camera.cache

/** Held by PhotoUploadManager; its retries are counted on the results (attempts) instead. */
class RetryCounter
