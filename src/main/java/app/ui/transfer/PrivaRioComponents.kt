package app.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.asImageBitmap

/** Asks before leaving photo-booth mode; leaving drops the current session. */
@Composable
fun ExitConfirmationDialog(onExit: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onExit, content = ComposeButtonLabelLambda.privaRioConfirmExit) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposeButtonLabelLambda.privaRioCancel) },
        title = { Text("确认退出？", fontWeight = FontWeight.Bold) },
        text = { Text("退出大头贴模式将丢失当前进度，确定要退出吗？") },
    )
}

/** The countdown number over the viewfinder. */
@Composable
fun CountdownOverlay(count: Int, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
        Text(count.toString(), color = Color.White, fontSize = 120.sp, fontWeight = FontWeight.Bold)
    }
}

/** A live-view frame of the USB camera, scaled to fit. */
@Composable
fun LiveViewDisplay(bitmap: android.graphics.Bitmap?, modifier: Modifier?) {
    if (bitmap == null || bitmap.isRecycled) return
    androidx.compose.foundation.Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "取景",
        modifier = (modifier ?: Modifier).fillMaxSize(),
        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
    )
}
