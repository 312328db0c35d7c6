package touch.gesture

/** Owns an action that ChildActionSuspend runs when it is invoked. */
interface ChildActionOwner {
    suspend fun performAction()
}
