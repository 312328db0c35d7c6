/*
 * Builds the one-line text for a template selection badge, picking a message by the selection's
 * subtype. It draws that text followed by a dropdown arrow in a width-capped row.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera3.AutoTemplateSelection
import app.camera3.ChosenOutcome
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection

/**
 * 模板选择的读态徽章；模板失效时提示点此重选。
 */
@Composable
internal fun TemplateBadgeContent(selection: TemplateSelection) {
    Row(
        modifier = Modifier
            .widthIn(max = badgeWidth)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val text = when (selection) {
            is AutoTemplateSelection -> "模板·自动"
            is ChosenOutcome -> {
                val choice = selection.choice
                val n = choice.frameCount
                val name = choice.name
                // A template that needs several frames shows its name and the required shot count,
                // so a template named A with frameCount 3 gives "A·需3张". A count of one or less
                // gives "模板·A".
                if (n > 1) "$name·需${n}张" else "模板·$name"
            }
            is StaleOutcome -> "模板失效，点此重选"
        }
        // fill = false lets the text take only its own width and shrink with an ellipsis inside
        // the cap, so the arrow after it stays visible.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = 11.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(text = " ▾", fontSize = 11.sp)
    }
}
