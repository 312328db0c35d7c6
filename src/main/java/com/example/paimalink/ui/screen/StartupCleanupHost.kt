package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.network.ServiceProvider
import com.example.paimalink.MyApplication

/**
 * The main screen's start-up clean-up prompt (asked only on a cold start): confirming runs
 * ServiceProvider kind 19, and its finished result is toasted by finishStartupCleanup.
 */
@Composable
fun startupCleanupPrompt(enabled: Boolean) {
    val context = LocalContext.current
    val app = MyApplication.instance ?: return
    val prefs = remember(context) { context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE) }
    val state = app.startupCleanupState.collectAsState()
    val cleaning = remember { mutableStateOf(false) }
    LaunchedEffect(state.value) { finishStartupCleanup(context, state, cleaning) }
    StartupCleanupPrompt(enabled, prefs, cleaning.value, true) {
        if (it == 1) {
            cleaning.value = true
            ServiceProvider(19).invoke()
        }
    }
}
