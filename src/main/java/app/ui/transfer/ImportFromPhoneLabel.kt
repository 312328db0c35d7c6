/*
 * Shows a fixed, bold 15 sp import-from-phone label inside a row.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ImportFromPhoneLabel() {
    Text("从手机导入", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
