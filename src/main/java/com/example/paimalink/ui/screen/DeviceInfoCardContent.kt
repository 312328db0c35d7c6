/*
 * Renders a padded card column with a title, a divider and four label/value rows for the bound
 * device. Only the device id comes from the DeviceBindingInfo. Brand, model and OS version are
 * read from the Build constants of the phone the app runs on.
 */
package com.example.paimalink.ui.screen

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.photo.util.DeviceBindingInfo

internal class DeviceInfoCardContent(private val deviceInfo: DeviceBindingInfo) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            Arrangement.spacedBy(8.dp)
        ) {
            val deviceInfo2 = this@DeviceInfoCardContent.deviceInfo
            Text(
                "设备信息",
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            HorizontalDivider()
            val deviceId = deviceInfo2.deviceId
            // Example: id "ABCDEFGHIJ" (10 chars) shows as "ABCD********GHIJ". An id of 8 or fewer
            // chars is fully masked so no part of it is revealed, and an empty id shows N/A.
            ContentHeader(
                "设备ID",
                // Only the first and last four characters of the id are shown
                if (deviceId.isEmpty()) "N/A"
                else if (deviceId.length <= 8) "********"
                else deviceId.take(4) + "********" + deviceId.takeLast(4),
                null
            )
            // These rows read Build directly, so they always reflect the device the app is running
            // on, independent of deviceInfo.
            ContentHeader("品牌", Build.BRAND, null)
            ContentHeader("型号", Build.MODEL, null)
            ContentHeader("操作系统", "Android " + Build.VERSION.RELEASE, null)
        }
    }
}
