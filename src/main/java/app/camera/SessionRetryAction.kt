package app.camera

/**
 * Checks whether the given read session still belongs to the service's current session.
 */
class SessionRetryAction(
    private val session: CameraReadSession,
    private val service: PTPCameraService,
    private val variant: Int
) : () -> Boolean {

    /**
     * Evaluated on every call rather than once at construction.
     */
    override fun invoke(): Boolean = PTPCameraService.sameSession(session, service)
}
