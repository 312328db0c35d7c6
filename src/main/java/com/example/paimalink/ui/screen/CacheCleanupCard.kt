/*
 * Renders the storage-management settings card: a bold title and divider, then a row with a
 * two-line label and a switch, then a warning line listing what cleanup deletes. The switch reads
 * its position from cacheCleanupEnabledState. Each toggle writes that state first and then saves
 * the same value in prefs, so the caller owns both and should seed the state from the stored
 * preference.
 */
package com.example.paimalink.ui.screen

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit

/**
 * 设置页中「存储管理」卡片的内容
 */
@Composable
fun ColumnScope.CacheCleanupCard(
    prefs: SharedPreferences,
    cacheCleanupEnabledState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "存储管理",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        HorizontalDivider()

        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the label column all the width the Spacer and Switch leave, so long
            // text wraps instead of pushing the switch off the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "启动时询问清理缓存",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    "开启后，每次打开软件都会先询问是否清理。",
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.75f),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.width(12.dp))

            val checked = cacheCleanupEnabledState.value
            // remember(prefs) keeps one callback instance across recompositions and builds a new
            // one only when prefs changes.
            Switch(
                checked = checked,
                onCheckedChange = remember(prefs) {
                    { enabled: Boolean ->
                        cacheCleanupEnabledState.value = enabled
                        // The KTX edit block applies by default, so the boolean under
                        // ask_startup_cleanup is written asynchronously. The in-memory state has
                        // already changed on the line above, so the switch flips at once.
                        prefs.edit { putBoolean("ask_startup_cleanup", enabled) }
                    }
                }
            )
        }

        Text(
            "清理范围：已下载照片、缩略图、照片元数据，以及上传队列中的全部记录。",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
}
