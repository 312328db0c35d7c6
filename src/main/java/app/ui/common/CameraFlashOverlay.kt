package app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import privario.FlashPulseEffect

/** A white flash over the viewfinder: one 150 ms pulse each time [active] turns true. */
@Composable
fun CameraFlashOverlay(modifier: Modifier?, color: Color?, active: Boolean) {
    val visible = remember { mutableStateOf(false) }
    LaunchedEffect(active) { FlashPulseEffect(active, visible) }
    if (visible.value) Box((modifier ?: Modifier).fillMaxSize().background(color ?: Color.White))
}
