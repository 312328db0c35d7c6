/*
 * Draws the inner content of a row-based button: a 20 dp leading spinner or icon, an 8 dp gap,
 * then a 14 sp label. Both are chosen from two boolean states read during composition, so the
 * content recomposes when either state changes.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class BindButtonContent(
    private val bindingState: State<Boolean>,
    private val unbindingState: State<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only bindingState picks spinner versus icon; unbindingState affects the label alone.
        if (bindingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.DeleteForever,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        // Label priority is bindingState first, then unbindingState, else the third label, so with
        // both true the first label shows.
        Text(
            text = if (bindingState.value) "解绑中..." else if (unbindingState.value) "联网自助解绑" else "当前未绑定",
            fontSize = 14.sp
        )
    }
}
