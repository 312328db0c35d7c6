/*
 * Draws the fixed label shown inside an import-mode button: a centered column with a 14 sp
 * medium-weight title above a smaller 10 sp caption tinted at 70% alpha.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ImportModeButtonContent2 {

    @Composable
    operator fun invoke(scope: RowScope) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Both lines are string literals that read no state, so the label is identical on
            // every recomposition; the title sits above the caption because the column aligns its
            // children to the top.
            Text("从存储卡选择导入", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(
                "预览并选择要导入的照片",
                fontSize = 10.sp,
                color = Color(0xFF4CAF50).copy(alpha = 0.7f)
            )
        }
    }
}
