package app.capture

/** Where the latest capture event went: handed off to the brand's own photo flow. */
object CaptureEventState {
    enum class Status { HANDED_OFF }

    @Volatile
    var status: Status? = null
        private set

    fun markHandedOff(status: Status) {
        this.status = status
    }
}
