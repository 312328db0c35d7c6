/*
 * Lets the user choose which detected storage devices to load, keeping the choice as a set of
 * storageId values in the caller's MutableState. The select-all and clear buttons replace the
 * whole set, and tapping a card adds or removes a single id. Each card's colour follows membership
 * in that set. The set is also passed to StorageItemContent.
 */
package app.ui.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.StorageInfo

/**
 * 存储设备选择内容
 */
@Composable
internal fun StorageSelectContent(
    devices: List<StorageInfo>,
    selectedIds: MutableState<Set<Int>>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The count is devices.size, so two devices sharing a storageId count twice here but take
        // up one entry in the selection set.
        Text(
            text = "检测到 ${devices.size} 个存储设备，请选择要加载的存储卡：",
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Select-all maps every device to its id; with an empty device list this leaves the
            // selection empty.
            OutlinedButton(
                onClick = { selectedIds.value = devices.map { it.storageId }.toSet() },
                modifier = Modifier.weight(1.0f),
                content = ComposeButtonLabelLambda.transferSelectAll
            )
            OutlinedButton(
                onClick = { selectedIds.value = emptySet() },
                modifier = Modifier.weight(1.0f),
                content = ComposeButtonLabelLambda.transferClear
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (device in devices) {
                // This read of selectedIds.value during composition subscribes the list to the
                // state, so any change to the set recomposes the cards with updated colours.
                val isSelected = device.storageId in selectedIds.value
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // 点击切换该存储卡的选中状态
                            selectedIds.value = if (device.storageId in selectedIds.value) {
                                // A new set is assigned rather than the old one being mutated, so
                                // the state sees a different value, e.g. {1, 3} minus 3 gives {1}.
                                selectedIds.value - device.storageId
                            } else {
                                // Adding an id that is already present cannot create a duplicate,
                                // so a double toggle still lands on a consistent set.
                                selectedIds.value + device.storageId
                            }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) {
                            // Selected cards use primaryContainer and unselected ones use surface.
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        }
                    ),
                    content = { StorageItemContent(device, selectedIds) }
                )
            }
        }
    }
}
