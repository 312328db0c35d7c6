/*
 * Renders one of two UIs from eight untyped slots, chosen by tag. Tag 0 draws a picker footer from
 * gallery state, and any other tag passes the slots on to ShootingSidePanel. Each branch casts the
 * same slots to different types, so the slot names do not describe what they hold. A caller must
 * fill them with the types its tag expects, or the casts throw ClassCastException when the item is
 * composed.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.booth.BoothConfig
import app.booth.PaneOrientation
import app.camera3.PhoneGalleryManager
import privario.ShootingSidePanel

// tag 0：相册选择对话框的底部条目；其余：拍摄页的侧栏。
internal class PickerItemContent(
    private val tag: Int,
    private val owner: Any?,
    private val config: Any?,
    private val items: Any?,
    private val advancedLabel: Any?,
    private val isConnected: Any?,
    private val currentTemplate: Any?,
    private val advancedTemplate: Any?,
) {
    @Composable
    operator fun invoke(outer: Any?) {
        if (tag == 0) {
            val scope = outer as LazyItemScope
            val controller = owner as f6.x
            val manager3 = config as PhoneGalleryManager
            val captureStatus = advancedTemplate as MutableState<String?>
            val filterEnabled = items as State<Boolean>
            val captureFailed = advancedLabel as State<Boolean>
            val captureStatusFallback = isConnected as State<String?>
            val screenNitOnCapture = currentTemplate as State<List<*>>
            // The footer is busy while the filter is on or a capture has failed. The status
            // prefers captureStatus and falls back to the second state when it is null. Settings
            // appear only when the list is empty and the filter is off. The remember call keeps
            // one handler until controller or manager3 changes.
            PickerFooter(
                busy = filterEnabled.value || captureFailed.value,
                statusLabel = captureStatus.value ?: captureStatusFallback.value,
                showSettings = screenNitOnCapture.value.isEmpty() && !filterEnabled.value,
                actions = remember(controller, manager3) { UiActionHandler(controller, manager3, captureStatus, 0) },
            )
        } else {
            val scope = outer as ColumnScope
            // These arguments are positional casts of the slots in declaration order, so
            // reordering the constructor parameters changes what the panel receives.
            ShootingSidePanel(
                owner as PaneOrientation,
                config as Map<*, *>,
                items as List<*>,
                advancedLabel as BoothConfig,
                isConnected as () -> Unit,
                currentTemplate as (Any?) -> Unit,
                advancedTemplate as (Any?) -> Unit,
            )
        }
    }
}
