package app.cloud

/** A cloud device; its key is what the device store binds (SuspendLambdaTask kind 1). */
interface CloudDevice {
    val key: String
}
