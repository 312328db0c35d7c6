/*
 * Wraps an owner so that calling this object in a coroutine runs the owner's action.
 */
package touch.gesture

class ChildActionSuspend(private val owner: ChildActionOwner) {

    suspend operator fun invoke() {
        owner.performAction()
    }
}
