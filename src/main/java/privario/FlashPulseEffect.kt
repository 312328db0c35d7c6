/*
 * When enabled, sets visibleState true for 150 ms then false, suspending the caller meanwhile.
 */
package privario

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun FlashPulseEffect(enabled: Boolean, visibleState: MutableState<Boolean>) {
    if (!enabled) return
    visibleState.value = true
    delay(150)
    visibleState.value = false
}
