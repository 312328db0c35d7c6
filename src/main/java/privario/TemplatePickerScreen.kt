/*
 * Renders the template selection screen from a TemplateUiState snapshot. It draws a top bar with
 * back and refresh actions, an error-coloured banner while offline, then either an empty-state
 * prompt or a grid of template cards. The screen keeps no state of its own: all data comes in
 * through uiState, and every action goes out through the callback parameters. onRefresh is wired
 * to both the top bar and the empty-state button, so either one triggers the same reload. The grid
 * asks backgroundFile for each card's image file and hands the tapped template to onSelect.
 */
package privario

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.booth.BoothTemplate
import app.booth.PaneOrientation
import app.booth.TemplateUiState
import java.io.File

@Composable
fun TemplatePickerScreen(
    uiState: TemplateUiState,
    orientation: PaneOrientation,
    backgroundFile: (BoothTemplate) -> File,
    onSelect: (BoothTemplate) -> Unit,
    onRefresh: () -> Unit,
    onExit: () -> Unit,
) {
    val templates = uiState.templates
    val offline = uiState.isOffline
    val offlineMessage = uiState.offlineMessage

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        horizontalAlignment = Alignment.Start,
    ) {
        PickerTopBar(onBack = onExit, onRefresh = onRefresh)
        // Whether the banner shows depends only on isOffline; when offlineMessage is null, a
        // built-in fallback text is shown instead.
        if (offline) {
            Text(
                text = offlineMessage ?: "当前离线，显示的是上次同步的模板",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 14.sp,
            )
        }
        // An empty list takes priority over the grid, and the prompt reuses offlineMessage as its
        // text, so while offline with no templates the same message can appear in both the banner
        // and the prompt.
        if (templates.isEmpty()) {
            EmptyTemplates(message = offlineMessage, onRefresh = onRefresh)
        } else {
            TemplateGrid(
                templates = templates,
                orientation = orientation,
                backgroundFile = backgroundFile,
                onSelect = onSelect,
            )
        }
    }
}

/**
 * Lays out the back button on the left, the title, and refresh on the right; weight(1f) gives the
 * title all leftover width, so its centered text sits between the two icons rather than at the
 * exact screen centre.
 */
@Composable
internal fun PickerTopBar(
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        ) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "退出")
        }
        Text(
            text = "选择喜欢的模板",
            modifier = Modifier
                .weight(1f),
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        IconButton(onClick = onRefresh) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = "刷新")
        }
    }
}

@Composable
private fun TemplateGrid(
    templates: List<BoothTemplate>,
    orientation: PaneOrientation,
    backgroundFile: (BoothTemplate) -> File,
    onSelect: (BoothTemplate) -> Unit,
) {
    // EXPANDED gives 4 columns and any other orientation gives 2, so 10 templates fill 3 rows
    // (4+4+2) when expanded and 5 rows otherwise.
    val columns = if (orientation == PaneOrientation.EXPANDED) 4 else 2

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Keying by id lets cards keep their identity when the list is reordered or refreshed; ids
        // must be unique within the list, because the lazy grid rejects duplicate keys.
        items(templates, key = { it.id }) { template ->
            TemplateCard(
                template = template,
                imageFile = backgroundFile(template),
                onClick = { onSelect(template) },
            )
        }
    }
}

/**
 * Centres a message, defaulting when none is given, above a reload button that calls the same
 * onRefresh as the top bar.
 */
@Composable
internal fun EmptyTemplates(message: String?, onRefresh: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = message ?: "暂无可用模板", fontSize = 18.sp)
            Spacer(modifier = Modifier.height(16.dp))
            // The icon's null contentDescription leaves the action's name to the text beside it.
            Button(onClick = onRefresh, modifier = Modifier.height(56.dp)) {
                Icon(Icons.Default.Refresh, contentDescription = null)
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = "重新加载", fontSize = 16.sp)
            }
        }
    }
}
