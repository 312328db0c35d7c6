/*
 * Fills its space with a black preview area whose content follows the frame state. A Frame shows
 * its bitmap through LiveViewDisplay, and a Ready state shows an Android view built by its own
 * configure call. A paused state shows a message, and an idle state shows a spinner with a label.
 * For Frame and Ready only, a white framing border is drawn over the content at the given aspect
 * ratio.
 */
package privario

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.transfer.LiveViewDisplay
import app.camera4.Frame
import app.camera4.FramePaused
import app.camera4.FrameState
import app.camera4.IdleState
import app.camera4.Ready

@Composable
fun CaptureSourcePreview(
    surface: FrameState,
    frameRatio: Float?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        when (surface) {
            is Frame -> LiveViewDisplay(surface.bitmap, null)
            is Ready -> key(surface.key) {
                // key(surface.key) makes Compose drop this subtree, the AndroidView included,
                // whenever the key changes, so a fresh view is built for the new key.
                val lifecycleOwner = LocalLifecycleOwner.current
                // The factory is remembered per surface and lifecycle owner. AndroidView calls it
                // only when it creates its view, passing the Context that configure needs.
                val factory: (Context) -> View = remember(surface, lifecycleOwner) {
                    { context -> surface.configure(context, lifecycleOwner) }
                }
                AndroidView(
                    factory = factory,
                    modifier = Modifier.fillMaxSize()
                )
            }
            FramePaused -> Text(
                "取景已中断",
                color = Color.White
            )

            // Idle (the source is still starting) shows a spinner. align() pins the label to the bottom of the
            // enclosing Box.
            IdleState -> {
                CircularProgressIndicator(color = Color.White)
                Text(
                    "正在启动取景…",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = Color.White
                )
            }
        }

        // The border comes after the content in the Box, so it draws on top. frameRatio must be
        // non-null in these two states, or !! throws.
        if (surface is Frame || surface is Ready) {
            // fillMaxSize(0.85f) sets the outer bound. aspectRatio then fits the border inside it
            // as width over height, so 1.5 gives a box 1.5 times as wide as it is tall.
            Box(
                Modifier
                    .fillMaxSize(0.85f)
                    .aspectRatio(frameRatio!!)
                    .border(3.dp, Color.White.copy(alpha = 0.8f))
            )
        }
    }
}
