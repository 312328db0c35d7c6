package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.camera3.BindingManager
import app.photo.util.DeviceBindingInfo
import app.photo.util.PhotoUtils

/**
 * The settings screen: its top bar with the back button (ButtonContentLambda case 3), the
 * phone-binding card with the unbind confirmation, this device's info, its root and secure-storage status and
 * storage management.
 */
@Composable
fun settingsScreen(onNavigateBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bindingManager = remember { BindingManager.lock.getInstance(context) }
    val bound = bindingManager.accessValidStateView.collectAsState()
    val unbindError = remember { mutableStateOf<String?>(null) }
    val isUnbinding = remember { mutableStateOf(false) }
    val showUnbindDialog = remember { mutableStateOf(false) }
    val prefs = remember(context) { context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE) }
    val askStartupCleanup = remember(prefs) { mutableStateOf(prefs.getBoolean("ask_startup_cleanup", false)) }
    val deviceInfo = remember { DeviceBindingInfo(PhotoUtils.getDeviceId(context)) }
    // Rooted: an su binary on the usual paths or a test-keys build; secure storage: the Android Keystore loads
    val security = remember {
        (listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { java.io.File(it).exists() } ||
            android.os.Build.TAGS?.contains("test-keys") == true) to
            runCatching { java.security.KeyStore.getInstance("AndroidKeyStore").load(null) }.isSuccess
    }
    Scaffold(modifier, topBar = { ButtonContentLambda(3, onNavigateBack).invoke(currentComposer, 0) }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card { BindingStatusCardContent(bound, unbindError, isUnbinding, isUnbinding, showUnbindDialog)(this) }
            Card { DeviceInfoCardContent(deviceInfo)(this) }
            Card { SettingsDeviceInfoContent(security.first, security.second)(this) }
            Card { CacheCleanupCard(prefs, askStartupCleanup) }
        }
    }
    if (showUnbindDialog.value) {
        AlertDialog(
            onDismissRequest = { showUnbindDialog.value = false },
            confirmButton = { SettingsButtonsLambda(scope, bindingManager, context, showUnbindDialog, isUnbinding).invoke(currentComposer, 0) },
            dismissButton = { TextButton(onClick = { showUnbindDialog.value = false }) { Text("取消") } },
            icon = { DeleteIconLambda.INSTANCE.invoke(currentComposer, 0) },
            title = { UnbindConfirmTitleLambda.INSTANCE.invoke(currentComposer, 0) },
            text = { SettingsLambdaSingleton.confirmDialogTextLambda.invoke(currentComposer, 0) }
        )
    }
}
