/*
 * Draws one small text row of a lazy list from a shared list of strings.
 */
package ui.dialog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class UploadQueueItemText(private val queueState: MutableState<List<String>>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        Text(
            text = (queueState.value[index]),
            modifier = Modifier.padding(vertical = 3.dp),
            fontSize = 12.sp
        )
    }
}
