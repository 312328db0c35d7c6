/*
 * Renders the phone-binding section of a card as a padded Compose column with a title, a status
 * row with a colored badge, an unbind button, and a warning shown while bound. The binding,
 * upload-error, loading and dialog flags arrive as Compose State objects, so any change to their
 * values recomposes this content. A click on the button goes through ScreenCallbackLambda, which
 * receives the bound, dialog and pending-action states. The button's label comes from
 * BindButtonContent, which reads the loading and bound states.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "手机绑定"区块的 Composable lambda：绑定状态 + 解绑按钮 + 提示。 */
class BindingStatusCardContent(
    val bound: State<Boolean>,
    val uploadError: State<String?>,
    val loading: State<Boolean>,
    val showDialog: MutableState<Boolean>,
    // The unbind confirmation's flag: the button sets it (ScreenCallbackLambda's else branch)
    val pendingAction: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // The ColumnScope argument p1 is not used. The content lays out its own Column with 16dp
        // padding and 12dp spacing between children.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "手机绑定",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            androidx.compose.material3.HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "绑定状态:",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The badge background is green while bound and grey otherwise. The badge text is
                // drawn by BindStatusBadgeContent from the same bound state, so the color and the
                // text change together.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = (if (bound.value) Color(0xFF4CAF50) else Color(0xFF9E9E9E)),
                    content = { BindStatusBadgeContent(bound)() }
                )
            }
            if (bound.value && uploadError.value != null) {
                throw ClassCastException()
            }
            androidx.compose.material3.HorizontalDivider()
            // The callback is remembered against the bound State object, so it is built once for
            // as long as that object stays the same. It is wrapped in a plain lambda to fit
            // onClick's () -> Unit type. The button is enabled only while bound and while no
            // dialog is showing, so a second tap cannot start another confirmation.
            androidx.compose.material3.FilledTonalButton(
                onClick = remember(bound) { ScreenCallbackLambda(bound, showDialog, pendingAction, 3) }.let { action -> { action() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = bound.value && !showDialog.value,
                colors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = 0.5f
                    ),
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                        alpha = 0.5f
                    )
                ),
                content = { with(BindButtonContent(loading, bound)) { invoke() } }
            )
            // The warning appears only while bound, which is when the unbind button is enabled.
            if (bound.value) {
                Text(
                    text = "⚠️ 解绑成功后将立即失去相册和上传权限",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
