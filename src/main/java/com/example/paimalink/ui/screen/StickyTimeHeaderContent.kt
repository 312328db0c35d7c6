/*
 * Lays out a sticky header row for a time range, with the title at the start and a collapse icon
 * at the end, both in one accent color. The icon follows isCollapsed. No click handling happens
 * here.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 粘性时间段 header 内容 */
@Composable
private fun ColumnScope.StickyTimeHeaderContent(title: String, isCollapsed: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the 18 dp icon leaves free, so a long title
        // wraps and the icon stays in view.
        Text(
            text = title,
            color = Color(0xFFFF8800),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            modifier = Modifier.weight(1f)
        )
        // Shows ExpandMore while collapsed and ExpandLess while expanded. The screen-reader
        // description switches in the same way.
        Icon(
            imageVector = if (isCollapsed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            contentDescription = if (isCollapsed) "展开该小时" else "折叠该小时",
            tint = Color(0xFFFF8800),
            modifier = Modifier.size(18.dp)
        )
    }
}
