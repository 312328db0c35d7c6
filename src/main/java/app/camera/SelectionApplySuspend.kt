/*
 * Writes value into targetState only when canApply accepts the three states and the selection.
 * Otherwise targetState keeps its previous value. Because MutableState is written, Compose readers
 * see the change.
 */
package app.camera

import androidx.compose.runtime.MutableState
import app.filter.Selection
import app.share.canApply
import kotlinx.coroutines.CoroutineScope

class SelectionApplySuspend(
    val selection: Selection,
    val value: String,
    val firstState: MutableState<String>,
    val secondState: MutableState<String>,
    val thirdState: MutableState<String>,
    val targetState: MutableState<String>
)

// 条件满足时把 value 写入目标状态
suspend operator fun SelectionApplySuspend.invoke(scope: CoroutineScope) {
        if (canApply(this.firstState, this.secondState, this.thirdState, this.selection)) {
            this.targetState.value = this.value
        }
    }
