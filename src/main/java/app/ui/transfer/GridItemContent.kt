package app.ui.transfer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.camera3.TemplateCatalogController
import app.transfer2.TemplateEntry

/**
 * A card is selected only when the selection is Template with the same templateId. Any
 * other selection selects none.
 */
@Composable
fun LazyGridItemScope.gridItemContent(index: Int, itemList: List<TemplateEntry>, selection: PickResult?, itemStates: TemplateCatalogController, onItemRemember: (TemplateEntry) -> Unit) {
    val template = itemList[index]
    val selectedTemplateId = (selection as? Template)?.entry?.templateId
    TemplateCard(template, selectedTemplateId == template.templateId, itemStates) { onItemRemember(template) }
}
