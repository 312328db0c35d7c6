/*
 * Adds one grid cell per template, each a TemplateCard whose image comes from the supplied file
 * lookup.
 */
package privario

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import app.booth.BoothTemplate
import java.io.File

fun LazyGridScope.TemplateGridItem(
    templates: List<BoothTemplate>,
    fileForTemplate: (BoothTemplate) -> File,
    onPick: (BoothTemplate) -> Unit,
) {
    items(templates) { template ->
        val file = fileForTemplate(template)
        // Each card's click passes its own captured template to onPick.
        TemplateCard(template = template, imageFile = file, onClick = { onPick(template) })
    }
}
