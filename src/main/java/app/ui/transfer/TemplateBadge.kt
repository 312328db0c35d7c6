/*
 * Draws a clickable rounded badge whose fill color depends on the type of the TemplateSelection,
 * with TemplateBadgeContent supplying the content. The colors, shape and width sit at file level
 * so they can be shared.
 */
package app.ui.transfer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection

val defaultBadgeColor = Color(0xFF3C3589).copy(alpha = 0.88f)

val templateBadgeColor = Color(0xFFE24B4A).copy(alpha = 0.95f)

val badgeShape = RoundedCornerShape(14.dp)

val badgeWidth = 160.dp

@Composable
fun TemplateBadge(
    selection: TemplateSelection,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Surface(onClick = onClick, modifier = modifier,
        shape = badgeShape,
        color = if (selection is StaleOutcome) templateBadgeColor else defaultBadgeColor,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
        interactionSource = null
    ) {
        TemplateBadgeContent(selection)
    }
}
