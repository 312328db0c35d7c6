package app.ui.transfer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.camera3.TemplateCatalogState
import app.transfer2.TemplateEntry

/**
 * A card is selected only when the selection is TemplateSelected with the same templateId. Any
 * other selection selects none.
 */
@Composable
fun LazyGridItemScope.gridItemContent(index: Int, itemList: List<TemplateEntry>, selection: SessionSelection, itemStates: TemplateCatalogState, onItemRemember: (TemplateEntry) -> Unit) {
    val template = itemList[index]
    val selectedTemplateId = (selection as? TemplateSelected)?.template?.templateId
    TemplateCard(template, selectedTemplateId == template.templateId, itemStates) { onItemRemember(template) }
}
