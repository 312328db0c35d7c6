/*
 * invokeSuspend stores its argument in result, sets the highest bit of label, and returns whatever
 * the owner's isSessionOpen returns.
 */
package app.camera.session

import kotlinx.coroutines.sync.Mutex

class ResultContinuation(private val owner: NikonCameraManager) {
    var manager: NikonCameraManager? = null
    var lock: Mutex? = null
    var ref: Any? = null
    var result: Any? = null
    var label = 0

    suspend fun invokeSuspend(value: Any?): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return owner.isSessionOpen()
    }
}
