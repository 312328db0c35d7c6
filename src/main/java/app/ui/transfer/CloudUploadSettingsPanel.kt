/*
 * Shows and edits the cloud upload settings inside a white card. All values come from the shared
 * UploadSettings.settingsState flow, which the panel collects so it redraws on every change. Every
 * edit goes through saveSettings, which updates that flow and then writes the values to the
 * SharedPreferences from UploadSettings.getPreferences. The default gallery is picked in
 * GalleryPickerDialog, and each time its id changes, refreshDefaultGallery checks it against
 * PhoneGalleryManager and stores the current name.
 */
package app.ui.transfer

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera3.CloudUploadPrefs
import app.camera3.PhoneGalleryManager
import app.camera3.UploadSettings
import app.photo.util.DataSuccess
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

val ZERO_INDEX = 0

@Composable
fun CloudUploadSettingsPanel() {
    val ctx = LocalContext.current
    // Loading the preferences first makes sure the settings flow holds the stored values
    val settingsFlow = remember { UploadSettings.getPreferences(ctx); UploadSettings.settingsState.asStateFlow() }
    val state by settingsFlow.collectAsState()
    // Remembered so one manager instance lives across recompositions; its bindState supplies the
    // gallery names used when a pick is saved.
    val galleryManager = remember { PhoneGalleryManager(ctx) }
    val showPicker = remember { mutableStateOf(false) }

    // Keyed on the gallery id, so it runs on first composition and again after each new pick,
    // cancelling any check still running for the old id.
    LaunchedEffect(state.defaultGalleryId) { refreshDefaultGallery(galleryManager, state, ctx) }
    // On a pick, the dialog closes and the name is looked up in the manager's bindState; if the id
    // is not in that list, the name is saved as null and the row shows its fallback text.
    if (showPicker.value) GalleryPickerDialog(galleryManager, state.defaultGalleryId, { id -> showPicker.value = false; saveSettings(ctx) { it.copy(defaultGalleryId = id, defaultGalleryName = galleryManager.bindState.value.firstOrNull { g -> g.id == id }?.name) } }, { showPicker.value = false })
    Card(modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp), shape =  RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The click handler is on the whole row, so tapping the title or description also
            // opens the picker.
            SettingRow("默认上传相册", "选择上传到云端的默认相册", Modifier.clickable { showPicker.value = true }) { Text(state.defaultGalleryName ?: "不设置", color = primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            PanelDivider(); SettingRow("USB 自动上传", "USB 传输完成后自动上传到云端") { PanelSwitch(state.usbAutoUploadToCloud) { saveSettings(ctx) { s -> s.copy(usbAutoUploadToCloud = it) } } }
            PanelDivider(); SettingRow("WiFi Only", "仅在 WiFi 下上传") { PanelSwitch(state.wifiOnly) { saveSettings(ctx) { s -> s.copy(wifiOnly = it) } } }
        }
    }
}

/** Looks the stored default gallery up on the cloud and keeps its current name. */
private suspend fun refreshDefaultGallery(manager: PhoneGalleryManager, state: CloudUploadPrefs, ctx: Context) {
    // With no stored id there is nothing to verify, so nothing is saved.
    val id = state.defaultGalleryId ?: return
    val result = manager.verifyBinding(id)
    // Saving only changes the name, not the id, so the LaunchedEffect in the panel is not
    // restarted by this write; a failed lookup leaves the stored name as it is.
    if (result is DataSuccess && result.data.name != state.defaultGalleryName) saveSettings(ctx) { it.copy(defaultGalleryName = result.data.name) }
}

fun saveSettings(ctx: Context, update: (CloudUploadPrefs) -> CloudUploadPrefs): CloudUploadPrefs {
    // updateAndGet may run the update lambda more than once if the flow changes at the same time,
    // so callers' lambdas should only copy values; compressionLevel is clamped each time, e.g. 0
    // becomes 1 and 15 becomes 10.
    val settingsPrefs = UploadSettings.getPreferences(ctx); val updated = UploadSettings.settingsState.updateAndGet { s -> update(s).let { it.copy(compressionLevel = it.compressionLevel.coerceIn(1, 10)) } }
    // All five fields are written on every save, not just the changed one; apply() writes to disk
    // in the background, while the flow already holds the new values.
    settingsPrefs.edit().apply { putString("default_gallery_id", updated.defaultGalleryId); putString("default_gallery_name", updated.defaultGalleryName); putBoolean("usb_auto_upload_to_cloud", updated.usbAutoUploadToCloud); putBoolean("wifi_only", updated.wifiOnly); putInt("compression_level", updated.compressionLevel) }.apply()
    return updated
}

@Composable internal fun PanelDivider() = HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = dividerColor)

/**
 * The switch is controlled: it shows the state it is given, so it only flips after onChange saves
 * and the flow emits the new value.
 */
@Composable
internal fun PanelSwitch(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) = Switch(checked = checked, onCheckedChange = onChange, enabled = enabled, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = switchAccentColor, uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0xFFCCCCCC)))

@Composable
internal fun SettingRow(title: String, description: String, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) = Row(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(description, color = secondaryTextColor, fontSize = 10.sp)
    }
    content()
}

private val switchAccentColor = Color(0xFFFF8800)
private val dividerColor = Color(0xFFFFCC99)
private val primaryTextColor = Color(0xFF333333)
private val secondaryTextColor = Color(0xFF999999)
