package privario

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.booth.BoothTemplate

/** One cell of a template grid: a tap selects the item, a long press hands it to [onLongPress]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TemplateGridItem(item: Any?, onSelect: (Any?) -> Unit, onLongPress: (Any?) -> Unit) {
    Box(
        Modifier
            .combinedClickable(onClick = { onSelect(item) }, onLongClick = { onLongPress(item) })
            .padding(8.dp)
    ) {
        Text((item as? BoothTemplate)?.name ?: item.toString())
    }
}
