/*
 * Shows a device information card that reports whether the device is rooted and whether secure
 * storage is available. Each status gets its own label and colour. The two flags are turned into
 * status text and colours first, and then the composable layout is emitted. When the device is
 * rooted, an extra warning line about phone credential safety is added.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SettingsDeviceInfoContent(
    val isRooted: Boolean,
    val isSecureStorageAvailable: Boolean
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The flags have opposite meanings: isRooted true is the bad case, while
        // isSecureStorageAvailable true is the good one. For example, isRooted true with storage
        // unavailable gives the error colour on both rows.
        val rootStatus = if (isRooted) "已Root ⚠️" else "未Root ✓"
        // The non-error case uses a fixed colour literal instead of a theme colour, so it does not
        // change with the theme.
        val rootColor = if (isRooted) MaterialTheme.colorScheme.error else Color(0xFF4CAF50)
        val secureStatus = if (isSecureStorageAvailable) "可用 ✓" else "不可用 ⚠️"
        val secureColor = if (isSecureStorageAvailable) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // With a plain Modifier, the header row wraps its content and does not span the
            // column.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription is null, so accessibility services treat the icon as
                // decorative and rely on the text beside it.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "设备信息",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider()
            // statusRow takes the label, the computed text and its colour; the third argument is
            // left null here as in the other row.
            statusRow("Root状态", rootStatus, null, rootColor)
            statusRow("安全存储", secureStatus, null, secureColor)
            // The warning appears only for rooted devices.
            if (isRooted) {
                // This spacer adds 4dp on top of the column's 8dp spacing, so the warning sits
                // 12dp below the last status row.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "⚠️ Root 设备上的手机凭据安全性无法保证",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp
                )
            }
        }
    }
}
