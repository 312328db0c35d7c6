package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one selectable settings option as a centered column: a title and, when given, a smaller
 * subtitle. isSelected switches both lines to a different color pair and raises the title from
 * medium to semi-bold.
 */
@Composable
internal fun SettingsChoiceContent(
    title: String,
    subtitle: String?,
    isSelected: Boolean
) {
    // heightIn sets only a minimum of 44 dp, so a title that wraps onto several lines makes the
    // option taller instead of being clipped.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = if (isSelected) Color(0xFF854300) else Color(0xFF333333),
            modifier = Modifier,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 18.sp,
            textAlign = TextAlign.Center
        )
        // A null subtitle leaves out the second line entirely rather than drawing empty text. The
        // column then holds only the title, still at least 44 dp tall.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = if (isSelected) Color(0xFF905622) else Color(0xFF65615E),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }
    }
}
