package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.camera3.BindingManager

/**
 * Confirms the phone binding for the scanned binding code [message]. Each tap on the panel's
 * confirm button counts an attempt, and each attempt confirms the binding (ScreenActionLambda
 * case 0); [onConfirm] runs once it is bound, [onRestart] leaves the screen.
 */
@Composable
fun BindingConfirmationScreen(message: String, modifier: Modifier = Modifier, onConfirm: () -> Unit, onRestart: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bindingManager = remember { BindingManager.lock.getInstance(context) }
    val session = remember { mutableStateOf<Any?>(null) }
    val attempts = remember { mutableIntStateOf(0) }
    val isBinding = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempts.intValue) {
        if (attempts.intValue > 0 && !isBinding.value) {
            error.value = null
            ScreenActionLambda(scope, bindingManager, message, onConfirm, isBinding, error, 0)()
        }
    }
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card { BindingConfirmationContent(session, attempts)(this) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onRestart) { Text("返回") }
    }
}
