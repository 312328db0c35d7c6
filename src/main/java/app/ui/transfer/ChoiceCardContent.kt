/*
 * Holds a composable block with a ColumnScope receiver and, when invoked like a function, draws it
 * inside its own scrolling Column, so the block runs in that inner Column's scope.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 设置卡片内容区：可滚动的列，内边距 12dp/8dp，子项间距 4dp。
 */
class ChoiceCardContent(
    private val content: @Composable ColumnScope.() -> Unit
) {
    /**
     * The scope argument is never read; children are laid out by the Column below, not by the
     * caller's column.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        // Because padding comes after verticalScroll, the 12dp/8dp inset belongs to the scrolled
        // content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
