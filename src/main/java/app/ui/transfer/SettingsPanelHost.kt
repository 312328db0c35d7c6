package app.ui.transfer

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Keys of the transfer_settings prefs written by the settings panels. */
object SettingsPreferenceKeys {
    const val PREVIEW_QUALITY = "preview_image_quality"
    const val COMPRESSION_LEVEL = "transfer_compression_level"
}

/** 设置分组标题：标题、可选的右侧说明和说明按钮 */
@Composable
fun SettingsHeading(title: String, trailing: String? = null, onReset: (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color(0xFF8B4513), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (onReset != null) {
            IconButton(onClick = onReset, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Filled.Info, contentDescription = "$title 说明", tint = Color(0xFFBC600A))
            }
        }
        if (trailing != null) {
            Text(trailing, modifier = Modifier.weight(1f), color = Color(0xFF8B4513), fontSize = 12.sp)
        }
    }
}

/** 单选卡片：选中时橙色描边 */
@Composable
fun SettingsChoice(
    selected: Boolean,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) Color(0xFFFFE6CC) else Color.White,
        border = BorderStroke(1.dp, if (selected) Color(0xFFFF8800) else Color(0xFFEAE3DC)),
    ) {
        Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color(0xFF8B4513), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) Text(subtitle, color = Color(0xFF8B4513).copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

/** 设置卡片：可滚动的列 */
@Composable
fun ChoiceSettingsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(8.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}

/** 传输设置：全自动传输、标星直接传输、照片排序 */
@Suppress("UNCHECKED_CAST")
@Composable
fun TransferSettingsPanel(
    autoTransferEnabled: Boolean,
    sortByCaptureTime: Boolean,
    prefs: SharedPreferences,
    onAutoTransferChange: (Boolean) -> Unit,
    onSortByCaptureTimeChange: (Boolean) -> Unit,
) {
    ChoiceSettingsCard {
        TransferSettingSwitch(
            "全自动传输",
            "电脑已连接时，新拍的照片自动加入传输队列",
            autoTransferEnabled,
            remember(onAutoTransferChange, prefs) { SettingsChangeListener(onAutoTransferChange as (Any) -> Unit, prefs, 3) },
        )
        StarTransferSetting(prefs)
        HorizontalDivider(color = Color(0xFFF0E9E2))
        SettingsHeading(title = "照片排序")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (byCaptureTime in listOf(true, false)) {
                SettingsChoice(
                    selected = sortByCaptureTime == byCaptureTime,
                    title = if (byCaptureTime) "按拍摄时间" else "按下载时间",
                    modifier = Modifier.weight(1f),
                    onClick = remember(onSortByCaptureTimeChange, byCaptureTime, prefs) {
                        PreferenceToggleAction(onSortByCaptureTimeChange, byCaptureTime, prefs, 1)
                    },
                )
            }
        }
    }
}

/** 大图设置：停留大图、自动换图 */
@Suppress("UNCHECKED_CAST")
@Composable
fun LargeImageSettingsPanel(
    stayInLargeImageMode: Boolean,
    autoNextPhoto: Boolean,
    prefs: SharedPreferences,
    onStayInLargeImageChange: (Boolean) -> Unit,
    onAutoNextPhotoChange: (Boolean) -> Unit,
) {
    ChoiceSettingsCard {
        TransferSettingSwitch(
            "停留在大图模式",
            "传输后不返回照片网格",
            stayInLargeImageMode,
            remember(onStayInLargeImageChange, prefs) { SettingsChangeListener(onStayInLargeImageChange as (Any) -> Unit, prefs, 1) },
        )
        TransferSettingSwitch(
            "自动跳到下一张",
            "传输后自动显示下一张照片",
            autoNextPhoto,
            remember(onAutoNextPhotoChange, prefs) { SettingsChangeListener(onAutoNextPhotoChange as (Any) -> Unit, prefs, 2) },
        )
    }
}

/** 压缩设置：预览图质量、传输压缩档位，各带说明对话框 */
@Composable
fun CompressionSettingsPanel(
    previewImageQuality: String,
    compressionLevel: Int,
    prefs: SharedPreferences,
    onPreviewQualityChange: (String) -> Unit,
    onCompressionLevelChange: (Int) -> Unit,
) {
    val showPreviewQualityInfo = remember { mutableStateOf(false) }
    val showCompressionInfo = remember { mutableStateOf(false) }
    ChoiceSettingsCard {
        CompressionSettingsContent(
            showPreviewQualityInfo, previewImageQuality, onPreviewQualityChange,
            prefs, compressionLevel, onCompressionLevelChange, showCompressionInfo,
        )
    }
    if (showPreviewQualityInfo.value) {
        HelpDialog("预览图质量", "大图预览的解码尺寸：低 1024 px，中 1536 px，高 2560 px。", { showPreviewQualityInfo.value = false })
    }
    if (showCompressionInfo.value) {
        HelpDialog("传输压缩", "档位 1–10：10 为原图，8–9 高质量，5–7 平衡，1–4 高压缩。", { showCompressionInfo.value = false })
    }
}

/** 说明对话框 */
@Composable
fun HelpDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium) },
        text = { Text(message, fontSize = 14.sp, lineHeight = 20.sp) },
    )
}

/**
 * 设置面板（底部面板的设置页）：page 1 传输、2 布局、3 大图、4 压缩。每项先回写调用方的状态，
 * 再写入 prefs。
 */
@Composable
fun TransferSettingsPanel(
    page: Int,
    numberGridLayout: String,
    autoTransferEnabled: Boolean,
    sortByCaptureTime: Boolean,
    zeroButtonAtStart: Boolean,
    stayInLargeImageMode: Boolean,
    autoNextPhoto: Boolean,
    previewImageQuality: String,
    compressionLevel: Int,
    prefs: SharedPreferences,
    onAutoTransferChange: (Boolean) -> Unit,
    onSortByCaptureTimeChange: (Boolean) -> Unit,
    onNumberGridLayoutChange: (String) -> Unit,
    onZeroButtonAtStartChange: (Boolean) -> Unit,
    onStayInLargeImageChange: (Boolean) -> Unit,
    onAutoNextPhotoChange: (Boolean) -> Unit,
    onPreviewQualityChange: (String) -> Unit,
    onCompressionLevelChange: (Int) -> Unit,
) {
    when (page) {
        1 -> TransferSettingsPanel(autoTransferEnabled, sortByCaptureTime, prefs, onAutoTransferChange, onSortByCaptureTimeChange)
        2 -> ChoiceSettingsCard(content = LayoutSettingsContent(numberGridLayout, onNumberGridLayoutChange, prefs, zeroButtonAtStart, onZeroButtonAtStartChange))
        3 -> LargeImageSettingsPanel(stayInLargeImageMode, autoNextPhoto, prefs, onStayInLargeImageChange, onAutoNextPhotoChange)
        4 -> CompressionSettingsPanel(previewImageQuality, compressionLevel, prefs, onPreviewQualityChange, onCompressionLevelChange)
        else -> {}
    }
}
