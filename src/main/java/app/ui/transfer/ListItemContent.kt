/*
 * Builds one lazy-list row from the entry at the given index: a null entry draws a
 * HorizontalDivider, and any non-null entry throws ClassCastException.
 */
package app.ui.transfer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

class ListItemContent(private val entries: List<*>, text: String, callback: Any?) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        when (entries[index]) {

            null -> {
                HorizontalDivider()
                throw NullPointerException()
            }

            else -> throw ClassCastException()
        }
    }
}
